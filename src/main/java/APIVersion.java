/*
 * Prints the release version string reported by the library's Version class.
 */
import com.belvadex.Version;

public class APIVersion {

	public static void main(String[] args) {

		String releaseAPI = Version.getVersion();
		System.out.println("Versi\u00ef\u00bf\u00bdn API Belvadex: "+releaseAPI);

	}
}
