/**
 * Oculta lo que se teclea en la linea de la consola mientras se pide una password:
 * mientras hideInput esta activo sobrescribe la linea una y otra vez. Termina sola
 * cuando se activa stopThread.
 */
public class HidePasswordFromCommandLine implements Runnable {

	public volatile boolean shortMomentGone = false;

	public volatile boolean hideInput = false;

	public volatile boolean stopThread = false;

	public void run() {
		// Lets a caller see the thread has started.
		shortMomentGone = true;
		while (!stopThread) {
			if (hideInput) {
				// Backspace then space blanks the last typed character.
				System.out.print("\b ");
			}
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException ie) {
				return;
			}
		}
	}
}
