package com.rallerel.zgr.speomtal;

import static android.os.Looper.getMainLooper;
import static com.rallerel.zgr.speomtal.Baslat.basliklar;
import static com.rallerel.zgr.speomtal.Baslat.bekle;
import static com.rallerel.zgr.speomtal.Baslat.yuklensin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** What the app does, run through MainActivity against the school-site stand-in and stubs/okul/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected text of the connection warning, checked both as a toast and inside the WebView page
     * after a failed article load.
     */
    static final String BAGLANTI_UYARISI = "Lütfen, internet bağlantınızı kontrol ederek yeniden deneyiniz.";
    static final List<String> HABERLER = Arrays.asList("Bilim Fuarı Açıldı", "Kayıtlar Başladı");

    HttpServer site;
    MainActivity ekran;

    @Before
    public void siteyiAc() throws Exception {
        // Each test gets a new server on a new ephemeral port, and baslat repoints the JVM http
        // proxy at that port.
        site = OkulSitesi.baslat();
    }

    @After
    public void siteyiKapat() {
        site.stop(0);
        // Without this, a test that points okul.dizin elsewhere would make every later test read
        // its pages from that folder.
        System.clearProperty("okul.dizin");
    }

    void ac(long bekleme) {
        // setup takes the activity through create, start and resume, so anything it posts with a
        // delay waits for the clock moved below.
        ekran = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused main looper's clock; 3000 ms is enough for the logo to go and 2900
        // is not, as the first test checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(bekleme));
    }

    void listeAcilsin() throws InterruptedException {
        ac(3000);
        // The list load runs behind a progress dialog, so the dialog's dismissal marks the end of
        // the request.
        yuklensin();
    }

    <T extends View> T gor(int id) {
        // The result is cast to whatever type the caller assigns it to, so a wrong type fails with
        // ClassCastException at that call site.
        return ekran.findViewById(id);
    }

    String metin(int id) {
        return String.valueOf(((TextView) gor(id)).getText());
    }

    void makaleAc() throws InterruptedException {
        listeAcilsin();
        ((LinearLayout) gor(R.id.haberListeIc)).getChildAt(0).findViewById(R.id.icTablo).performClick();
        // Tapping a row swaps the layers at once, before the article finishes loading, which is
        // why the load is awaited only after these checks.
        assertEquals(View.VISIBLE, gor(R.id.haberIcerikKatman).getVisibility());
        assertEquals(View.INVISIBLE, gor(R.id.haberListeKatman).getVisibility());
        yuklensin();
    }

    @Test
    public void logoUcSaniyeKalirSonraHaberlerYuklenir() throws Exception {
        // This is 100 ms short of the logo delay, so the logo must still be up and no dialog
        // opened yet.
        ac(2900);
        assertEquals(View.VISIBLE, gor(R.id.logoKatman).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, gor(R.id.logoKatman).getVisibility());
        ProgressDialog bekleme = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Örnek Okul.", String.valueOf(shadowOf(bekleme).getTitle()));
        yuklensin();
        assertEquals(HABERLER, basliklar(ekran));
    }

    @Test
    public void agYoksaUyariCikarVeLogoKalir() {
        // With no active network, the app is expected to warn and stay on the logo instead of
        // loading.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ac(3000);
        assertEquals(BAGLANTI_UYARISI, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, gor(R.id.logoKatman).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void haberlerResimleriyleListelenir() throws Exception {
        listeAcilsin();
        assertEquals("Haberler", metin(R.id.icerikBaslik));
        assertEquals(HABERLER, basliklar(ekran));
        int genislik = ekran.getWindowManager().getDefaultDisplay().getWidth();
        LinearLayout liste = gor(R.id.haberListeIc);
        for (int i = 0; i < liste.getChildCount(); i++) {
            ImageView resim = liste.getChildAt(i).findViewById(R.id.haberResim);
            // Image height follows a 600:446 ratio to the screen width using integer division; for
            // example, width 320 gives 142720 / 600 = 237.
            assertEquals(genislik * 446 / 600, resim.getLayoutParams().height);
            // Images arrive asynchronously after the rows, so each one is awaited separately.
            bekle(() -> resim.getDrawable() != null);
        }
    }

    @Test
    public void duyurularaGecilirVeHaberlereDonulur() throws Exception {
        listeAcilsin();
        TextView haberIsim = gor(R.id.haberIsim);
        TextView duyuruIsim = gor(R.id.duyuruIsim);
        int secili = haberIsim.getCurrentTextColor();
        int secilmemis = duyuruIsim.getCurrentTextColor();
        // Selected and unselected tabs must differ in colour, or the swap checks below would pass
        // trivially.
        assertTrue(secili != secilmemis);

        duyuruIsim.performClick();
        yuklensin();
        assertEquals("Duyurular", metin(R.id.icerikBaslik));
        assertEquals(Arrays.asList("Veli Toplantısı"), basliklar(ekran));
        assertEquals(secili, duyuruIsim.getCurrentTextColor());
        assertEquals(secilmemis, haberIsim.getCurrentTextColor());

        haberIsim.performClick();
        yuklensin();
        assertEquals("Haberler", metin(R.id.icerikBaslik));
        assertEquals(HABERLER, basliklar(ekran));
        assertEquals(secili, haberIsim.getCurrentTextColor());
    }

    @Test
    public void makaleAyiklanipGosterilir() throws Exception {
        makaleAc();
        assertEquals("Haberler Yükleniyor.", String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        // The app is expected to hand its extracted article HTML to loadDataWithBaseURL, with the
        // article's own address as the base so relative links resolve.
        String sayfa = shadowOf((WebView) gor(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertEquals("http://okul.example/126431/1.html", shadowOf((WebView) gor(R.id.webView)).getLastLoadDataWithBaseURL().baseUrl);
        // Article text and full-width images must appear, while the listed surrounding parts are
        // expected to be stripped.
        assertTrue(sayfa, sayfa.contains("bilim fuarımız açıldı"));
        assertTrue(sayfa, sayfa.contains("<img width='100%'"));
        assertFalse(sayfa, sayfa.contains("Diğer Haberler"));
        assertFalse(sayfa, sayfa.contains("Yazan"));
        assertFalse(sayfa, sayfa.contains("Okunma"));
    }

    @Test
    public void makaleKapatilir() throws Exception {
        makaleAc();
        gor(R.id.kapat).performClick();
        assertEquals(View.VISIBLE, gor(R.id.haberListeKatman).getVisibility());
        assertEquals(View.INVISIBLE, gor(R.id.haberIcerikKatman).getVisibility());
        // Closing is expected to blank the WebView.
        assertEquals("about:blank", shadowOf((WebView) gor(R.id.webView)).getLastLoadedUrl());
        System.setProperty("okul.dizin", "yok");
        ((LinearLayout) gor(R.id.haberListeIc)).getChildAt(1).findViewById(R.id.icTablo).performClick();
        yuklensin();
        assertTrue(shadowOf((WebView) gor(R.id.webView)).getLastLoadDataWithBaseURL().data.contains(BAGLANTI_UYARISI));
    }

    @Test
    public void geriTusuMakaleyiKapatirDuyurudanHabereDonerHaberdenCikar() throws Exception {
        KeyEvent geri = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A throwaway activity gets back pressed while the logo shows and is then destroyed;
        // idling past the logo delay afterwards must open no dialog.
        ActivityController<MainActivity> logoda = Robolectric.buildActivity(MainActivity.class).setup();
        logoda.get().onKeyDown(KeyEvent.KEYCODE_BACK, geri);
        logoda.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
        makaleAc();
        // Back with an article open is consumed and returns to the list.
        assertTrue(ekran.onKeyDown(KeyEvent.KEYCODE_BACK, geri));
        assertEquals(View.VISIBLE, gor(R.id.haberListeKatman).getVisibility());
        assertEquals(View.INVISIBLE, gor(R.id.haberIcerikKatman).getVisibility());

        gor(R.id.duyuruIsim).performClick();
        yuklensin();
        // Back on announcements reloads the news list rather than finishing.
        ekran.onKeyDown(KeyEvent.KEYCODE_BACK, geri);
        yuklensin();
        assertEquals("Haberler", metin(R.id.icerikBaslik));
        assertEquals(HABERLER, basliklar(ekran));
        assertFalse(ekran.isFinishing());

        // Back on the news list finishes the activity.
        ekran.onKeyDown(KeyEvent.KEYCODE_BACK, geri);
        assertTrue(ekran.isFinishing());
    }

    @Test
    public void eylemCubuguMenuyuAcar() {
        // The clock is not advanced, so the options menu is checked while the logo is still up.
        ac(0);
        Toolbar eylemCubugu = ekran.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(ekran.onCreateOptionsMenu(eylemCubugu.getMenu()));
    }

    @Test
    public void listeAlinamazsaUyariCikar() throws Exception {
        System.setProperty("okul.dizin", "yok");
        listeAcilsin();
        assertEquals(BAGLANTI_UYARISI, ShadowToast.getTextOfLatestToast());
        // A failed list load leaves the list empty.
        assertEquals(0, ((LinearLayout) gor(R.id.haberListeIc)).getChildCount());
        // Clearing the property lets the news reload succeed, so the test expects the two toasts
        // counted below to come only from the first failure and the announcements failure.
        System.clearProperty("okul.dizin");
        gor(R.id.haberIsim).performClick();
        yuklensin();
        System.setProperty("okul.dizin", "yok");
        gor(R.id.duyuruIsim).performClick();
        yuklensin();
        assertEquals(2, ShadowToast.shownToastCount());
        // The failed announcements load also leaves none of the rows from the news loaded before
        // it.
        assertEquals(0, basliklar(ekran).size());
    }
}
