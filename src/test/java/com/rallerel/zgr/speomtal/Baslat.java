package com.rallerel.zgr.speomtal;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric as the launcher would, against the school-site stand-in
 * (stubs/), and prints what the screen shows once the logo is gone and the list is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void baslat() throws Exception {
        HttpServer site = OkulSitesi.baslat();
        MainActivity ekran = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        yuklensin();
        System.out.println(((TextView) ekran.findViewById(R.id.icerikBaslik)).getText());
        for (String baslik : basliklar(ekran)) {
            System.out.println("- " + baslik);
        }
        site.stop(0);
    }

    /** The titles of the rows that the list shows. */
    static List<String> basliklar(MainActivity ekran) {
        List<String> basliklar = new ArrayList<>();
        LinearLayout liste = ekran.findViewById(R.id.haberListeIc);
        for (int i = 0; i < liste.getChildCount(); i++) {
            basliklar.add(String.valueOf(((TextView) liste.getChildAt(i).findViewById(R.id.haberMetin)).getText()));
        }
        return basliklar;
    }

    /** Waits until the latest progress dialog is dismissed, that is, until its page is loaded. */
    static void yuklensin() throws InterruptedException {
        bekle(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lets background work finish while the main looper's clock runs, for 10 seconds at most. */
    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        for (long son = System.currentTimeMillis() + 10000; !kosul.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > son) throw new AssertionError("10 saniyede olmadı");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
