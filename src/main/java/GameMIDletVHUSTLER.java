/*
 * Acts as the MIDlet entry point. The constructor publishes the instance and builds the GameView
 * engine; pausing clears input and stops the music; destroying saves slot 0 and then clears the
 * running flag.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDletVHUSTLER extends MIDlet {
    
    public static GameMIDletVHUSTLER instance;
    private GameView engine;

    public GameMIDletVHUSTLER() {
        // Set before GameView is built, so code run during that construction can already reach the
        // MIDlet.
        instance = this;
        this.engine = new GameView(this);
    }

    @Override
    protected void startApp() {
    }

    @Override
    protected void pauseApp() {
        // Marcar a música para ser reiniciada na volta
        if (engine != null) {
            GameView.needResetMIDIAfterPause = true;
        }
        // Resetar key flags
        GameView.clearInput();
        
        // Parar a música
        GameScreen.runCommand(1);
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        GameView.saveRecord(0);
        GameView.running = false;
    }
    
}
