import java.util.Iterator;
import java.util.List;

/**
 * String helper functions
 */
class StringFunction {
	/**
	 * This routine converts the "file:///" URL to a file name
	 * i.e. it just removes the "file://" from the start of the string
	 * YOUR MILEAGE MAY VARY
	 */
	public static String url2filename(String url) {
		if (url.indexOf("file:///") == 0)
			return url.substring(7);
		else
			return url;
	}

	/**
	 *   Join a List of strings with 'glue'
	 */
	public static String join(List list, String glue) {
		// An empty list gives "", and glue is only placed between items.
		String ret = new String();
		Iterator i = list.iterator();
		while (i.hasNext()) {
			ret = ret.concat(i.next().toString());
			if (i.hasNext()) ret = ret.concat(glue);
		}
		return ret;
	}

}
