/*
 * Lists the interface image paths, indexed by image id from 0 to 42.
 */
package unnamed;

/**
 * The interface images, one path per image id (0 to 42) that GameCanvas.getImage loads.
 */
public final class ResourcePaths
{
	/**
	 * Entry n is "/ui/n.png", so ids map straight to file names; a new image must be appended at
	 * the next index, and an index past the end throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] paths = new String[]
	{
		"/ui/0.png",
		"/ui/1.png",
		"/ui/2.png",
		"/ui/3.png",
		"/ui/4.png",
		"/ui/5.png",
		"/ui/6.png",
		"/ui/7.png",
		"/ui/8.png",
		"/ui/9.png",
		"/ui/10.png",
		"/ui/11.png",
		"/ui/12.png",
		"/ui/13.png",
		"/ui/14.png",
		"/ui/15.png",
		"/ui/16.png",
		"/ui/17.png",
		"/ui/18.png",
		"/ui/19.png",
		"/ui/20.png",
		"/ui/21.png",
		"/ui/22.png",
		"/ui/23.png",
		"/ui/24.png",
		"/ui/25.png",
		"/ui/26.png",
		"/ui/27.png",
		"/ui/28.png",
		"/ui/29.png",
		"/ui/30.png",
		"/ui/31.png",
		"/ui/32.png",
		"/ui/33.png",
		"/ui/34.png",
		"/ui/35.png",
		"/ui/36.png",
		"/ui/37.png",
		"/ui/38.png",
		"/ui/39.png",
		"/ui/40.png",
		"/ui/41.png",
		"/ui/42.png"
	};
}
