/*
 * Keeps a growing registry of byte arrays keyed by int id in two parallel arrays that each add one
 * slot per addResource call. With no data given, the named class-path resource is read.
 * removeResource nulls only the first entry with that id, while getResource returns the newest
 * entry that still holds data, so a newer duplicate stays visible.
 */
import java.io.InputStream;

public final class ResourceStore
{
  private static byte[][] resources = new byte[0][];
  private static int[] resourceIds = new int[0];

  public static void addResource(byte[] data, int id, String name)
  {
    if (data == null)
    {
      InputStream in = GameMidlet.midlet.getClass().getResourceAsStream(name);
      try
      {
        // A failed read is ignored and the entry is stored with null data, which getResource
        // skips.
        data = SpriteRenderer.readAll(in, -1);
      }
      catch (Exception ex)
      {
      }
    }
    byte[][] res;
    res = new byte[resources.length + 1][];
    System.arraycopy(resources, 0, res, 0, resources.length);
    resources = res;
    resources[resources.length - 1] = data;

    int[] cur;
    cur = new int[resourceIds.length + 1];
    System.arraycopy(resourceIds, 0, cur, 0, resourceIds.length);
    resourceIds = cur;
    resourceIds[resourceIds.length - 1] = id;
  }

  public static void removeResource(int id)
  {
    int k = -1;
    for (int i = 0; i < resourceIds.length;  i++)
    {
      if (resourceIds[i] == id)
      {
        k = i;
        break;
      }
    }
    if (k >= 0)
    {
      resources[k] = null;
      return;
    }
  }

  /**
   * The data of the newest entry of id that still holds data, or null.
   */
  public static byte[] getResource(int id)
  {
    for (int i = resourceIds.length - 1; i >= 0; i--)
    {
      if ((resourceIds[i] == id) && (resources[i] != null))
        return resources[i];
    }
    return null;
  }
}
