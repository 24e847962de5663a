import javax.microedition.midlet.MIDlet;

public final class MainApp extends MIDlet
{
    // the running MIDlet, set by the first startApp; GameScreen reaches the host through it
    public static MainApp midlet;
    private GameScreen screen;
    
    public final void startApp() {
        // A start after pauseApp only brings the screen back.
        if (this.screen != null) {
            this.screen.restoreDisplay();
            return;
        }
        MainApp.midlet = this;
        // The screen makes itself current and starts the game thread.
        this.screen = new GameScreen();
    }
    
    public final void pauseApp() {
        if (this.screen != null) {
            this.screen.pauseGame();
        }
    }
    
    public final void destroyApp(final boolean unconditional) {
        GameScreen.exitGame();
        this.notifyDestroyed();
    }
}
