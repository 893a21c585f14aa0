public class APIVersion {

	public static void main(String[] args) {

		String releaseAPI = "2.4.7";
		System.out.println("Versi\u00ef\u00bf\u00bdn API Belvadex: "+releaseAPI);

	}
}
