/*
 * Lays out and paints the in-race heads-up display on a MIDP Graphics surface. initLayout derives
 * every on-screen position from GameState's screen size, and also sets GameState's 3D view
 * rectangle. refreshDisplay clears the per-race values before a race. setSpeed,
 * setPlaceAndCarCount, setIconState and the public toggles feed values in. draw paints each frame:
 * frame art only when fullRedraw is set, and each changing item when its value differs from the
 * copy last drawn. Then it clears fullRedraw. All state is static and shared with GameState, and
 * initLayout must run before draw because draw indexes arrays that initLayout creates.
 */
import javax.microedition.lcdui.Graphics;

public final class HudPanel {
    public static int markerX;
    public static int markerY;
    /**
     * Number of tiles in the time area. initLayout sizes tickXs from it, so changing it after
     * initLayout leaves the array out of step with the loops in draw.
     */
    public static int tickCount = 3;
    /**
     * Null until initLayout fills it. The same holds for the other two tile-position arrays.
     */
    public static int[] tickXs = null;
    public static int tickY;
    public static int iconX;
    public static int iconY;
    public static int bottomTickCount;
    public static int[] bottomTickXs = null;
    public static int bottomTickY;
    public static int rowTextY;
    public static int timeTextY;
    public static int topTickCount;
    public static int[] topTickXs = null;
    public static int topTickY;
    public static int topBarX;
    public static int topBarY;
    public static int gaugeX;
    public static int hubX;
    public static int hubY;
    public static int ringX;
    public static int ringY;
    public static int timeRowY;
    public static int placeX;
    public static int placeY;
    public static int speedX;
    public static int speedY;
    public static int gearX;
    public static int gearY;
    public static int throttleX;
    public static int throttleY;
    public static int brakeX;
    public static int brakeY;
    public static int clutchX;
    public static int clutchY;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static int sliderY;
    public static int sliderTickCount;
    public static int sliderMinX;
    public static int sliderMaxX;
    public static int sliderScale;
    public static int sliderPos;
    public static int countdownX;
    public static int countdownY;
    public static int resetX;
    public static int resetY;
    /**
     * Rev-meter segment sprites in the order draw lays them down. The first iconCount entries are
     * drawn, so this order sets which segments light first.
     */
    public static final int[] revSegmentIds = new int[]{109, 111, 112, 113, 114, 115, 116, 117, 118, 110};
    /**
     * When true, the next draw repaints the static frame and every tracked item, then sets it back
     * to false at its end.
     */
    public static boolean fullRedraw = true;
    public static boolean lightsOn = false;
    public static boolean wipersOn = false;
    public static boolean hornOn = false;
    /**
     * Last drawn state of each toggle. draw repaints a toggle only when it differs from its shown
     * copy or fullRedraw is set.
     */
    public static boolean shownLights = false;
    public static boolean shownWipers = false;
    public static boolean shownHorn = false;
    /**
     * Health value last drawn. It starts at 0, so the health icons are first painted on a full
     * redraw or a health change.
     */
    public static int statusPrev;
    /**
     * Reused by formatTime for every call to avoid a new buffer each frame.
     */
    private static StringBuffer timeBuffer = new StringBuffer();
    public static int lapTime;
    /**
     * Lap or target time last drawn. draw compares lapTime against it to decide whether to rewrite
     * the lower time line.
     */
    private static int shownLapTime;
    private static int gearIndex = 0;
    private static int drawCounter = 0;
    /**
     * Read from GameState.playerIndex when the class loads. refreshDisplay later replaces these
     * with playerIndex + 1.
     */
    public static int placeValue = GameState.playerIndex;
    public static int shownPlaceValue = GameState.playerIndex;
    public static int carCount = GameState.playerIndex;
    /**
     * Sprite id drawn at the ring position each frame, or -1 for none. Set through setIconState.
     */
    private static int pendingIcon = -1;
    private static int speedValue = 0;
    /**
     * Race time at which the cash text started rising. draw treats only a positive value as an
     * active float, so -1 and 0 both mean no float.
     */
    private static int cashFloatStart = 0;
    private static int cashAmount = 0;

    /**
     * Builds the layout left to right along the top strip and bottom up for the gauge strip. It
     * then carves the 3D view out of what remains, 19 pixels below the top and 31 above the
     * bottom. Later positions depend on earlier ones (iconX on tickXs, throttleX on bottomTickXs,
     * hub and map on gaugeX), so the order matters.
     */
    public static void initLayout() {
        markerX = 0;
        markerY = 0;
        tickXs = new int[tickCount];
        for (int i = 0; i < tickCount; i++) {
            // 11-pixel tiles from x = 45. With tickCount 3 this gives 45, 56 and 67, and iconX
            // becomes 78.
            tickXs[i] = 45 + i * 11;
        }
        tickY = 0;
        iconX = 45 + 11 * tickCount;
        iconY = 0;
        // Rounds up so the tiles cover the strip. With screenWidth 240, the width is 240 - 78 - 11
        // = 151, which is 13 tiles with 8 pixels left over, so 14 tiles starting at x = 89.
        int bottomWidth = GameState.screenWidth - iconX - 11;
        bottomTickCount = bottomWidth / 11;
        if (bottomWidth % 11 != 0) {
            bottomTickCount++;
        }
        bottomTickXs = new int[bottomTickCount];
        for (int i = 0; i < bottomTickCount; i++) {
            bottomTickXs[i] = iconX + 11 + i * 11;
        }
        bottomTickY = 0;
        rowTextY = 1;
        // Second time line sits 8 pixels plus two row offsets below the top, so 10 when rowTextY
        // is 1.
        timeTextY = 8 + rowTextY + rowTextY;
        // Bottom strip tiles are 16 wide across the width left of the 36-pixel bar, rounded up.
        // For width 240: 204 / 16 = 12 remainder 12, so 13 tiles.
        topTickCount = (GameState.screenWidth - 36) / 16;
        if ((GameState.screenWidth - 36) % 16 != 0) {
            topTickCount++;
        }
        topTickXs = new int[topTickCount];
        for (int i = 0; i < topTickCount; i++) {
            topTickXs[i] = i * 16;
        }
        topTickY = GameState.screenHeight - 31;
        topBarX = GameState.screenWidth - 36;
        topBarY = GameState.screenHeight - 31;
        // Centres the 93-pixel gauge in the space left of the bar. For width 240: (240 - 36 - 93)
        // / 2 = 55, so hubX = 91.
        gaugeX = (GameState.screenWidth - 36 - 93) / 2;
        hubX = gaugeX + 36;
        hubY = GameState.screenHeight - 30;
        GameState.viewWidth = GameState.screenWidth;
        // The view fills the space between the 19-pixel top strip and the 31-pixel bottom strip.
        // For height 320 that is 270 pixels.
        GameState.viewHeight = (GameState.screenHeight - 19) - 31;
        GameState.viewTop = 19;
        // Slider mode pushes the view down 5 pixels to leave room for the slider row drawn at
        // sliderY.
        if (GameState.isSliderMode() && RaceSession.subMode != 2) {
            GameState.viewTop += 5;
            GameState.viewHeight -= 5;
        }
        // Computed after the slider adjustment, so it matches the final view size.
        GameState.viewAspect = ((float) GameState.viewWidth) / ((float) GameState.viewHeight);
        ringX = GameState.viewWidth / 2;
        ringY = GameState.viewTop + GameState.viewHeight / 5;
        timeRowY = GameState.viewTop + (2 * (GameState.viewHeight / 7));
        placeX = 2;
        placeY = 1;
        // On views up to 320 wide, the three 12-pixel toggle icons are centred in the space right
        // of the first tile. For width 240 with the first tile at 89: 89 + (151 - 36) / 2 = 146,
        // so brakeX 158 and clutchX 170.
        if (GameState.viewWidth <= 320) {
            throttleX = (bottomTickXs[0] + ((GameState.viewWidth - bottomTickXs[0]) - 36) / 2);
        } else {
            throttleX = bottomTickXs[0];
        }
        throttleY = 14;
        brakeX = throttleX + 12;
        brakeY = throttleY;
        clutchX = brakeX + 12;
        clutchY = throttleY;
        // Speed and gear readouts sit at fixed offsets from the gauge hub, truncated to whole
        // pixels.
        speedX = (int) (((float) hubX) + 2.9183998f);
        speedY = (int) (((float) hubY) + 14.5199995f);
        gearX = (int) (((float) hubX) + 33.059998f);
        gearY = (int) (((float) hubY) + 18.87f);
        mapX = gaugeX + 9;
        mapY = hubY + 10;
        mapWidth = 26;
        mapHeight = 14;
        sliderY = 19;
        // One 5-pixel slider tile per 5 pixels of view width, plus one to cover the remainder.
        sliderTickCount = (GameState.viewWidth / 5) + 1;
        // The slider spans 64 pixels each side of the view centre. draw clamps the marker to
        // sliderMinX .. sliderMaxX + 64.
        sliderMinX = (GameState.viewWidth / 2) - 64;
        sliderMaxX = GameState.viewWidth / 2;
        sliderScale = 41;
        countdownX = (GameState.viewWidth / 2) - 7;
        countdownY = GameState.viewTop + (GameState.viewHeight / 2);
        resetX = (GameState.screenWidth - 5) - 2;
        resetY = GameState.screenHeight - 2;
    }

    /**
     * Splits milliseconds into minutes, seconds and tenths, padding seconds to two digits.
     * Example: 83450 gives tenths 834 % 10 = 4, seconds 83 % 60 = 23 and minutes 1, so "1:23.4".
     */
    private static String formatTime(int milliseconds) {
        int tenths = (milliseconds / 100) % 10;
        int seconds = (milliseconds / 1000) % 60;
        int minutes = milliseconds / 60000;
        timeBuffer.setLength(0);
        timeBuffer.append(minutes);
        timeBuffer.append(':');
        if (seconds < 10) {
            timeBuffer.append('0');
        }
        timeBuffer.append(seconds);
        timeBuffer.append('.');
        timeBuffer.append(tenths);
        // toString produces a new String, so later calls that reuse timeBuffer do not change a
        // returned value.
        return timeBuffer.toString();
    }

    public static int getElapsedTime() {
        return GameState.raceTime;
    }

    /**
     * resetState runs first. The place values then replace the playerIndex values it sets with
     * playerIndex + 1. The car count is two in mode 2 while the rival runs.
     */
    public static void refreshDisplay() {
        resetState();
        placeValue = GameState.playerIndex + 1;
        shownPlaceValue = GameState.playerIndex + 1;
        if (RaceSession.subMode == 2) {
            // With recordMode set, the rival car is counted alongside the player.
            carCount = GameState.recordMode ? 2 : 1;
        } else {
            carCount = GameState.playerIndex + 1;
        }
        gearIndex = 0;
        drawCounter = 0;
        pendingIcon = -1;
        speedValue = 0;
        // The lower time line shows the stored record in record mode, otherwise the target time
        // for the current track.
        if (GameState.recordMode) {
            lapTime = TrackData.recordTime;
        } else {
            lapTime = RaceSession.targetTimes[GameState.trackIndex];
        }
    }

    /**
     * Stores the current race time as the float origin. draw ignores a stored 0, so a call at race
     * time 0 does not start a float.
     */
    public static void startCashFloat() {
        cashFloatStart = getElapsedTime();
    }

    public static void stopCashFloat() {
        // Ends the float and forgets the amount, so the cash text is hidden unless the player
        // car's showCash is set.
        cashFloatStart = -1;
        cashAmount = 0;
    }

    /**
     * Draws a 26 by 14 map that turns with the player car. Each world point is offset from the
     * car, divided by 29 into pixels and rotated by heading + 180. Up to 16 path points around the
     * car's segment are joined, then the finish line, opponent, rival and player markers are
     * added. The clip confines all of it to the map box.
     */
    private static void drawMiniMap(Graphics graphics) {
        int trackPos = GameState.playerCar.segment;
        graphics.setClip(mapX, mapY, mapWidth, mapHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(mapX, mapY, mapWidth, mapHeight);
        int cx = mapX + mapWidth / 2;
        // The player marker sits below the middle: 14 / 1.45 is about 9.65, so 9 pixels down from
        // mapY, leaving more of the map for track ahead.
        int cy = (int) ((float) mapY + ((float) mapHeight / 1.45f));
        TrackPath path = GameState.playerCar.path;
        float[] carPos = GameState.playerCar.getPosition();
        // Adding 180 to the heading is part of the rotation that orients the map to the car.
        float angle = 180.0f + GameState.playerCar.heading;
        float cosA = MathUtil.cos(angle);
        float sinA = MathUtil.sin(angle);
        int pathLen = path.points.length;
        // Window of 8 points behind and 8 ahead of the car's segment, clamped at the start of the
        // path.
        int from = trackPos - 8;
        int to = trackPos + 8;
        if (from < 0) {
            from = 0;
        }
        // Path type 1 stops two points short of the end, so idx + 1 in the loop stays at most
        // pathLen - 1. Other paths wrap through wrapIndex.
        if (path.pathType == 1) {
            if (to > pathLen - 2) {
                to = pathLen - 2;
            }
        } else {
            if (to > pathLen) {
                to = pathLen - 0;
            }
            // When the car has just crossed back to a lower segment after a completed lap, the
            // last 8 points before the wrap are drawn instead.
            if (GameState.playerCar.lastSegment > trackPos && GameState.playerCar.lapCompleted) {
                to = pathLen;
                from = to - 8;
            }
        }
        short[] pt = path.points[MathUtil.wrapIndex(from, pathLen)];
        // Integer division truncates toward zero, so each map pixel covers 29 world units and
        // offsets under 29 collapse to the centre.
        int dx = ((int) (pt[0] - carPos[0])) / 29;
        int dy = ((int) (pt[1] - carPos[1])) / 29;
        // 2D rotation of the negated x and the y offset by the heading angle, giving screen
        // coordinates relative to the marker.
        int rx = (int) ((((float) (-dx)) * sinA) - (((float) dy) * cosA));
        int ry = (int) ((((float) (-dx)) * cosA) + (((float) dy) * sinA));
        rx += cx;
        ry += cy;
        graphics.setColor(5733311);
        // Each step transforms only the next point and reuses the previous end, so each point is
        // transformed once.
        for (int idx = from; idx < to; idx++) {
            short[] nextPt = path.points[MathUtil.wrapIndex(idx + 1, pathLen)];
            int ndx = ((int) (nextPt[0] - carPos[0])) / 29;
            int ndy = ((int) (nextPt[1] - carPos[1])) / 29;
            int nrx = (int) ((((float) (-ndx)) * sinA) - (((float) ndy) * cosA));
            int nry = (int) ((((float) (-ndx)) * cosA) + (((float) ndy) * sinA));
            nrx += cx;
            nry += cy;
            graphics.drawLine(rx, ry, nrx, nry);
            rx = nrx;
            ry = nry;
        }
        // finish line across the track, drawn once the first lap is under way
        if (GameState.playerCar.lap == 1 && GameState.playerCar.lapCompleted || GameState.playerCar.lap > 1) {
            short[] ptA = path.points[path.finishIndex];
            short[] ptB = path.points[MathUtil.wrapIndex(path.finishIndex - 1, path.points.length)];
            // Two unit normals of the segment from ptB to ptA, pointing to opposite sides of the
            // track.
            MathUtil.normalA[0] = -(ptA[1] - ptB[1]);
            MathUtil.normalA[1] = ptA[0] - ptB[0];
            MathUtil.normalize(MathUtil.normalA);
            MathUtil.normalB[0] = ptA[1] - ptB[1];
            MathUtil.normalB[1] = -(ptA[0] - ptB[0]);
            MathUtil.normalize(MathUtil.normalB);
            // Endpoints lie 150 world units each side of the finish point, so the line spans about
            // 300 units, roughly 10 map pixels.
            int ax = (int) ((MathUtil.normalA[0] * 150.0f) + ((float) ptA[0]) - carPos[0]) / 29;
            int ay = (int) ((MathUtil.normalA[1] * 150.0f) + ((float) ptA[1]) - carPos[1]) / 29;
            int arx = (int) ((((float) (-ax)) * sinA) - (((float) ay) * cosA));
            int ary = (int) ((((float) (-ax)) * cosA) + (((float) ay) * sinA));
            int ax2 = arx + cx;
            int ay2 = ary + cy;
            int bx = (int) ((MathUtil.normalB[0] * 150.0f) + ((float) ptA[0]) - carPos[0]) / 29;
            int by = (int) ((MathUtil.normalB[1] * 150.0f) + ((float) ptA[1]) - carPos[1]) / 29;
            int brx = (int) ((((float) (-bx)) * sinA) - (((float) by) * cosA));
            int bry = (int) ((((float) (-bx)) * cosA) + (((float) by) * sinA));
            int bx2 = brx + cx;
            int by2 = bry + cy;
            graphics.setColor(16777215);
            graphics.drawLine(ax2, ay2, bx2, by2);
        }
        graphics.setColor(16711680);
        // Each opponent gets a 3 by 3 square centred on its transformed position. Markers outside
        // the box are cut by the clip.
        for (int idx = 0; idx < GameState.opponents.length; idx++) {
            float[] markPos = GameState.opponents[idx].getPosition();
            int mdx = ((int) (markPos[0] - carPos[0])) / 29;
            int mdy = ((int) (markPos[1] - carPos[1])) / 29;
            int mrx = (int) ((((float) (-mdx)) * sinA) - (((float) mdy) * cosA));
            int mry = (int) ((((float) (-mdx)) * cosA) + (((float) mdy) * sinA));
            mrx += cx;
            mry += cy;
            graphics.fillRect(mrx - 1, mry - 1, 3, 3);
        }
        // The rival is drawn in the same colour as the opponents, and only while rivalActive is
        // set.
        if (GameState.rivalActive) {
            float[] bPos = GameState.rivalCar.getPosition();
            int mdx = ((int) (bPos[0] - carPos[0])) / 29;
            int mdy = ((int) (bPos[1] - carPos[1])) / 29;
            int mrx = (int) ((((float) (-mdx)) * sinA) - (((float) mdy) * cosA));
            int mry = (int) ((((float) (-mdx)) * cosA) + (((float) mdy) * sinA));
            graphics.fillRect((mrx + cx) - 1, (mry + cy) - 1, 3, 3);
        }
        graphics.setColor(16776960);
        // Player marker drawn last so it stays on top of track and other cars.
        graphics.fillRect(cx - 1, cy - 1, 3, 3);
        // Restores the full-screen clip, which the rest of draw relies on.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Overlays (icon, countdown, cash) are drawn before the early return, so they appear even when
     * the rest is skipped. The remaining items follow fixed rules: frame art only on fullRedraw,
     * time-line tiles, race time, slider markers, minimap, gauge, speed and rev segments every
     * frame, and place, lap time, health and toggles on change.
     */
    public static void draw(Graphics graphics) {
        // pending overlay icon
        if (pendingIcon != -1) {
            SpriteRenderer.drawSprite(ringX, ringY, pendingIcon, graphics);
        }
        //NUMBER COUNTDOWN
        if (GameState.isSliderMode()
        		&& RaceSession.subMode != 2
        		&& GameState.sliderValue < -1.0f) {
        	// Rounds to the nearest second: 2400 ms gives 2 and 2600 ms gives 3. Under 500 ms it
        	// rounds to 0, which is not drawn.
        	int countdownValue =
        			(int) ((GameState.countdownTime / 1000.0f) + 0.5f);
        	if (countdownValue > 0) {
        		GameState.largeFont.drawString(countdownX, countdownY,
        				Integer.toString(countdownValue), 0, graphics);
        	}
        }
        //COIN
        if (GameState.playerCar.showCash
                || cashFloatStart > 0) {
            // A positive award replaces the shown amount. Otherwise the last amount stays on
            // screen.
            int awarded = GameState.takeCashAward();
            if (awarded > 0) {
                cashAmount = awarded;
            }
            String coinText =
                    new StringBuffer()
                            .append("$")
                            .append(Integer.toString(cashAmount))
                            .toString();
            int coinX =
                    (GameState.viewWidth - GameState.cashFont.stringWidth(coinText, 0)) / 2;
            int coinY = timeRowY;
            if (cashFloatStart > 0) {
                // The text rises 1 pixel per 8 ms since startCashFloat. Once it passes viewTop,
                // cashFloatStart is set to -1 and the float ends.
                coinY -= (getElapsedTime() - cashFloatStart) >> 3;
            }
            // Once the rising text passes the top of the view the float ends. While overlayTimer
            // is positive the text is kept but not drawn.
            if (coinY < GameState.viewTop) {
                cashFloatStart = -1;
            } else if (GameState.overlayTimer <= 0) {
                GameState.cashFont.drawString(coinX, coinY, coinText, 0, graphics);
            }
        } else {
            cashAmount = 0;
        }
        // A counter above 1 is counted down. Unless a full redraw is pending, the frame then ends
        // after the overlays.
        if (drawCounter > 1) {
            drawCounter--;
            if (!fullRedraw) {
                return;
            }
        }
        drawCounter = 1;

        // Static frame parts are drawn only on a full redraw. Anything that changes them, such as
        // the car count via setPlaceAndCarCount, must set fullRedraw.
        if (fullRedraw) {
            for (int idx = 0; idx < topTickCount; idx++) {
                SpriteRenderer.drawSprite(topTickXs[idx], topTickY, 38, graphics);
            }
            SpriteRenderer.drawSprite(topBarX, topBarY, 39, graphics);
            SpriteRenderer.drawSprite(markerX, markerY, 42, graphics);

            for (int idx = 0; idx < tickCount; idx++) {
                SpriteRenderer.drawSprite(tickXs[idx], tickY, 43, graphics);
            }
            SpriteRenderer.drawSprite(iconX, iconY, 44, graphics);
            for (int idx = 0; idx < bottomTickCount; idx++) {
                SpriteRenderer.drawSprite(bottomTickXs[idx], bottomTickY, 45, graphics);
            }
            SpriteRenderer.drawSprite(hubX, hubY, 41, graphics);
            GameState.smallFont.drawString(placeX + 15, placeY,
                    Integer.toString(carCount), 0, graphics);

            SpriteRenderer.drawSprite(placeX + 15, placeY + 8, 105, graphics);
        }
        // The place digit is redrawn only when it changes or the frame is repainted.
        if (placeValue != shownPlaceValue
                || fullRedraw) {
            // Black fill erases the previous place digit, because the background under it is not
            // redrawn each frame.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(placeX, placeY, 15, 14);
            GameState.largeFont.drawString(placeX, placeY,
                    Integer.toString(placeValue), 0, graphics);
            shownPlaceValue = placeValue;
        }

        // TIME start
        for (int idx = 0; idx < tickCount; idx++) {
            SpriteRenderer.drawSprite(tickXs[idx], tickY, 19, graphics);
        }

        // The lower time line is rewritten only when lapTime changes or on a full redraw,
        // repainting its tiles first.
        if ((lapTime != shownLapTime)
                || fullRedraw) {
            // line time
            for (int idx = 0; idx < tickCount; idx++) {
                SpriteRenderer.drawSprite(tickXs[idx], tickY, 43, graphics);
            }

            GameState.smallFont.drawString(tickXs[0], timeTextY,
                    formatTime(lapTime), 0, graphics);
            shownLapTime = lapTime;
        }
        // Race time is drawn every frame, so it needs no change check.
        GameState.digitFont.drawString(tickXs[0], rowTextY,
                formatTime(GameState.raceTime), 0, graphics);
        // TIME end

        if (GameState.playerCar.health != statusPrev
                || fullRedraw) {
            // Lower health stacks more damage sprites at the same spot: 2 draws one, 1 draws two
            // and 0 draws three. Other values draw nothing but are still recorded.
            if (GameState.playerCar.health == 2) {
                SpriteRenderer.drawSprite(iconX, iconY, 106, graphics);
            } else if (GameState.playerCar.health == 1) {
                SpriteRenderer.drawSprite(iconX, iconY, 106, graphics);
                SpriteRenderer.drawSprite(iconX, iconY, 107, graphics);
            } else if (GameState.playerCar.health == 0) {
                SpriteRenderer.drawSprite(iconX, iconY, 106, graphics);
                SpriteRenderer.drawSprite(iconX, iconY, 107, graphics);
                SpriteRenderer.drawSprite(iconX, iconY, 108, graphics);
            }
            statusPrev = GameState.playerCar.health;
        }
        // Each toggle paints its on or off sprite at its slot, as computed in initLayout.
        if (lightsOn != shownLights
                || fullRedraw) {
            if (lightsOn) {
                SpriteRenderer.drawSprite(throttleX, throttleY, 127, graphics);
            } else {
                SpriteRenderer.drawSprite(throttleX, throttleY, 128, graphics);
            }
            shownLights = lightsOn;
        }
        if (wipersOn != shownWipers
                || fullRedraw) {
            if (wipersOn) {
                SpriteRenderer.drawSprite(brakeX, brakeY, 129, graphics);
            } else {
                SpriteRenderer.drawSprite(brakeX, brakeY, 130, graphics);
            }
            shownWipers = wipersOn;
        }
        if (hornOn != shownHorn
                || fullRedraw) {
            if (hornOn) {
                SpriteRenderer.drawSprite(clutchX, clutchY, 121, graphics);
            } else {
                SpriteRenderer.drawSprite(clutchX, clutchY, 122, graphics);
            }
            shownHorn = hornOn;
        }

        // Slider tiles are drawn only on a full redraw. The min and max markers and the moving
        // marker are drawn every frame.
        if (GameState.isSliderMode()
                && RaceSession.subMode != 2) {
            if (fullRedraw) {
                for (int idx = 0; idx < sliderTickCount; idx++) {
                    SpriteRenderer.drawSprite(idx * 5, sliderY, 16, graphics);
                }
            }
            SpriteRenderer.drawSprite(sliderMinX, sliderY, 17, graphics);
            SpriteRenderer.drawSprite(sliderMaxX, sliderY, 18, graphics);
            // The marker sits 41 pixels per unit of sliderValue from the centre. For view width
            // 240 the range is 56..184, and sliderValue 1.0 gives 161.
            sliderPos = (GameState.viewWidth / 2) +
                    ((int) (((float) sliderScale)
                            * GameState.sliderValue));
            if (sliderPos < sliderMinX) {
                sliderPos = sliderMinX;
            } else if (sliderPos > (sliderMaxX + 64)) {
                sliderPos = sliderMaxX + 64;
            }
            SpriteRenderer.drawSprite(sliderPos, sliderY, 15, graphics);
        }
        
        drawMiniMap(graphics);

        // The gauge sprite is drawn every frame, and the speed box, hub, gear and rev segments are
        // layered over it in this order.
        SpriteRenderer.drawSprite(gaugeX, hubY, 40, graphics);

        graphics.setColor(0, 0, 0);
        // Blacks out the 18 by 8 speed box so the old digits do not show through.
        graphics.fillRect(speedX, speedY, 18, 8);

        // Raw speed times 2.09 gives km/h, made positive so reversing reads as forward speed. It
        // is scaled to mph when useMetric is false. Example: 50 gives 104 km/h, or 64 mph.
        int speedKph = (int) ((float) speedValue * 2.09f);
        if (speedKph < 0) {
            speedKph = -speedKph;
        }
        if (!GameState.useMetric) {
            speedKph = (int) ((float) speedKph * 0.6213712f);
        }

        String speedText;
        // Zero-pads to three digits, for example 7 as "007" and 64 as "064". Values of 1000 or
        // more print in full.
        if (speedKph < 10) {
            speedText =
                    new StringBuffer()
                            .append("00")
                            .append(speedKph)
                            .toString();
        } else if (speedKph < 100) {
            speedText =
                    new StringBuffer()
                            .append("0")
                            .append(speedKph)
                            .toString();
        } else {
            speedText =
                    new StringBuffer()
                            .append("")
                            .append(speedKph)
                            .toString();
        }

        GameState.digitFont.drawString(speedX, speedY,
                speedText, 0, graphics);

        // The hub sprite is redrawn each frame, covering the previous gear digit and rev segments.
        SpriteRenderer.drawSprite(hubX, hubY, 119, graphics);
        {
        	// gearIndex is zero-based, so one is added for display.
        	GameState.digitFont.drawString(gearX, gearY,
            Integer.toString(gearIndex + 1), 0, graphics);
        }

        // gearIndex must be a valid index into maxSpeeds.
        float speedRatio =
                speedValue / GameState.playerCar.maxSpeeds[gearIndex];

        // The ratio times 10, truncated, is the number of segments to light. For example 0.55
        // gives 5 and anything at 1.0 or above gives 9.
        int iconCount =
                (int) ((float) speedRatio
                        * (float) revSegmentIds.length);
        // The count is clamped to 0..9. Segments are drawn in revSegmentIds order starting from the
        // first, so a negative ratio draws none.
        if (iconCount >= revSegmentIds.length) {
            iconCount = 9;
        } else if (iconCount < 0) {
            iconCount = 0;
        }
        for (int idx = 0; idx < iconCount; idx++) {
            SpriteRenderer.drawSprite(hubX, hubY,
                    revSegmentIds[idx], graphics);
        }
        // The corner sprite at resetX, resetY is static and is drawn only on a full redraw.
        if (fullRedraw) {
            SpriteRenderer.drawSprite(resetX, resetY,
                    46, graphics);
        }
        // Cleared last, so every check above has seen the request during this frame.
        fullRedraw = false;
    }

    /**
     * Zeroes every per-race value and marks each toggle as shown off. It sets fullRedraw, so the
     * next draw repaints everything regardless of the shown copies.
     */
    private static void resetState() {
        placeValue = GameState.playerIndex;
        shownPlaceValue = GameState.playerIndex;
        lapTime = 0;
        shownLapTime = 0;
        cashFloatStart = -1;
        cashAmount = 0;
        speedValue = 0;
        gearIndex = 0;
        drawCounter = 0;
        lightsOn = false;
        wipersOn = false;
        hornOn = false;
        shownLights = false;
        shownWipers = false;
        shownHorn = false;
        fullRedraw = true;
    }

    /**
     * The place change needs no flag of its own, because draw compares placeValue with
     * shownPlaceValue.
     */
    public static void setPlaceAndCarCount(int place, int cars) {
        placeValue = place;
        // The car count is drawn only on a full redraw, so a change must request one.
        if (carCount != cars) {
            fullRedraw = true;
        }
        carCount = cars;
    }

    /**
     * gear is stored as given and used by draw to index maxSpeeds. It shows as gear + 1.
     */
    public static void setSpeed(int speed, int gear) {
        speedValue = speed;
        gearIndex = gear;
    }

    /**
     * Maps states 0 to 4 to an overlay sprite, with 0 clearing it.
     */
    public static void setIconState(int state) {
        switch (state) {
        case 0:
            pendingIcon = -1;
            return;
        case 1:
            pendingIcon = 125;
            return;
        case 2:
            pendingIcon = 123;
            return;
        case 3:
            pendingIcon = 124;
            return;
        case 4:
            pendingIcon = 126;
            return;
        // Unknown states leave the current overlay unchanged.
        default:
            return;
        }
    }
}
