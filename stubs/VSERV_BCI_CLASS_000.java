import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * A stand-in for the ad SDK, which is an outside ad service and is not rebuilt here. It shows no
 * ad: at the start it hands control straight to the MIDlet, at the end it ends the MIDlet.
 */
public class VSERV_BCI_CLASS_000 {

    private final start midlet;

    public VSERV_BCI_CLASS_000(MIDlet midlet, Hashtable config) {
        this.midlet = (start) midlet;
    }

    public void showAtStart() {
        midlet.VSERV_BCI_orgApp_Start_000();
        midlet.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
