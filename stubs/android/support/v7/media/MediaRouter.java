/* Stand-in for mediarouter's MediaRouter: only the route type that cast callbacks name. */
package android.support.v7.media;

public class MediaRouter
{
    public static class RouteInfo
    {
    }
}
