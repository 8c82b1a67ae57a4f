// Uploads each FILE to URL the way the phone hands a finished recording to HttpUploadThread.
// Run after the build: java -cp target/classes example/UploadExample.java URL FILE...
import java.util.ArrayList;
import java.util.List;

import quarivia.HttpUploadThread;
import quarivia.PhoneController;

public class UploadExample
{
	public static void main(String[] args) throws InterruptedException {
		PhoneController controller = PhoneController.getInstance();
		// Without a URL argument this throws before any upload starts; every later argument is one
		// file to upload.
		controller.uploadUrl = args[0];
		List<HttpUploadThread> threads = new ArrayList<>();
		for (int i = 1; i<args.length; i++) {
			// An empty name makes the upload use the file's own name, as the tests expect.
			HttpUploadThread upload = new HttpUploadThread(args[i], "", controller, controller.fileKeepOption, false);
			upload.start();
			threads.add(upload);
		}
		// Joining every thread keeps main running until each upload has ended.
		for (HttpUploadThread upload : threads) upload.join();
	}
}
