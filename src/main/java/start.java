/*
 * Builds a key/value table and passes it to VSERV_BCI_CLASS_000 when the MIDlet starts. Two public
 * hooks, not called here, create the AdManager and then either show it with its own thread or pass
 * a second table for the end view.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

    /**
     * Null until VSERV_BCI_orgApp_Start_000 runs, so that hook must come before
     * VSERV_BCI_orgApp_Start_001, which dereferences it.
     */
    private AdManager canvas;
    static Hashtable vservConfigHashTable;

    public void VSERV_BCI_orgApp_Start_000() {
        canvas = new AdManager();
        canvas.init(this);
    }

    public void VSERV_BCI_orgApp_Start_001() {
        // The canvas is shown when it has started or is disabled; otherwise the end-view table is
        // built instead.
        if (canvas.started || !canvas.enabled) {

            canvas.display = Display.getDisplay(canvas.midlet);
            canvas.display.setCurrent(canvas);
            // The null check keeps repeated calls from starting a second thread on the same
            // canvas.
            if (canvas.thread == null) {
                canvas.thread = new Thread(canvas);
                canvas.thread.start();
                canvas.display.callSerially(canvas);
            }
            return;
        } else {
            vservConfigHashTable = new Hashtable();
            vservConfigHashTable.put("showAt", "both");
            vservConfigHashTable.put("appId_end", "1029");
            vservConfigHashTable.put("categoryId", "23");
            vservConfigHashTable.put("viewMandatory_end", "true");
            new VSERV_BCI_CLASS_000(this, vservConfigHashTable).showAtEnd();
            return;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Destroyed while the start ad shows, there is no canvas yet.
        if(canvas == null) {
            return;
        }
        if(canvas.currentMidi != null) {
            canvas.currentMidi.stop();
        }
        // Clearing the reference lets a later display call start a fresh thread.
        canvas.thread = null;
    }
    protected void startApp() {

        // Rebuilt on every startApp call, including a resume after a pause, replacing any earlier
        // table.
        vservConfigHashTable = new Hashtable();
        vservConfigHashTable.put("showAt", "both");//expecting start/end/both
        vservConfigHashTable.put("appId_start", "1029");//start appId
        vservConfigHashTable.put("categoryId", "23");
        vservConfigHashTable.put("viewMandatory_start", "true");
        new VSERV_BCI_CLASS_000(this, vservConfigHashTable).showAtStart();
    }
}
