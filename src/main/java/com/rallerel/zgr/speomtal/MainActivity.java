/*
 * Shows a list of items scraped from one of two category pages of a web site, and opens a chosen
 * item's content in a WebView. Three seconds after launch, a connection check starts haberAl,
 * which fetches the current kategori page with Jsoup on a background thread and fills three
 * parallel arrays of titles, image URLs and item addresses; haberListele then inflates one row per
 * item. Tapping a row stores that row's address in secilenHaberAdres and starts icerikAl, which
 * strips parts of the item page and loads the remaining HTML into the WebView. The fields kategori
 * and acildi hold the screen state that the tab handlers and the back key read, and both tasks
 * share one progressDialog field.
 */
package com.rallerel.zgr.speomtal;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds whichever task dialog was created last, so onPostExecute and onDestroy can dismiss it;
     * haberAl and icerikAl both overwrite it.
     */
    ProgressDialog progressDialog;

    /**
     * Set by a row's click listener just before icerikAl runs, and used both as the fetch address
     * and as the WebView base URL.
     */
    String secilenHaberAdres;

    /**
     * Parallel arrays indexed by item position; haberAl sets haberResim to null on failure, and
     * haberListele reads that as its failure case.
     */
    String haberBaslik[];
    String haberResim[];
    String haberAdres[];

    /**
     * Filled by icerikAl in the background and read on the UI thread in its onPostExecute.
     */
    String datam="";

    /**
     * 1 while the detail layer is visible, 0 while the list is visible; the back key reads it.
     */
    int acildi=0;

    int haberSayisi;

    int xBoyut;
    int yBoyut;

    /**
     * Row image height that keeps a 600:446 ratio to the screen width.
     */
    int rYBoyut;

    /**
     * 1 or 2 in the shown code; it selects which page haberAl fetches and how the back key
     * behaves.
     */
    int kategori;

    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        xBoyut=display.getWidth();
        yBoyut=display.getHeight();

        // Integer math truncates, e.g. width 1080 gives 1080*446/600 = 802.8, stored as 802.
        rYBoyut=xBoyut*446/600;
        Log.v("yukseklik",String.valueOf(rYBoyut));

        kategori=1;

        handler = new Handler();
        // The delayed runnable loads the first category only if a network is connected; otherwise
        // it shows the message and nothing is fetched until a tab is tapped.
        handler.postDelayed(new Runnable() {
            public void run() {
                if(isNetworkAvailable()){

                    RelativeLayout logoKatman=(RelativeLayout)findViewById(R.id.logoKatman);
                    logoKatman.setVisibility(View.INVISIBLE);

                    View v = new View(MainActivity.this);
                    habereGec(v);
                }else{
                    Toast.makeText(MainActivity.this,"Lütfen, internet bağlantınızı kontrol ederek yeniden deneyiniz.", Toast.LENGTH_SHORT).show();
                }

            }
        }, 3000);



    }

    @Override
    protected void onDestroy() {
        // Drops the pending three-second runnable so it cannot touch views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // A dialog still showing when the activity is destroyed would leak its window.
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }



    public void haberListele(){
        try{
            LayoutInflater inflater = LayoutInflater.from(this);

            // One slot per item.
            RelativeLayout layout[]= new RelativeLayout[haberSayisi];

            final LinearLayout haberListeIc = (LinearLayout) findViewById(R.id.haberListeIc);
            // Clearing first makes a category switch replace the rows instead of appending to
            // them.
            haberListeIc.removeAllViews();

            // If haberAl failed, haberResim is null and this throws, which lands in the catch
            // below.
            for(int i=0;i<haberResim.length;i++){

                layout[i] = (RelativeLayout) inflater.inflate(R.layout.habersablon, null, false);

                ImageView haberResimVer=(ImageView)layout[i].findViewById(R.id.haberResim);
                TextView haberMetin=(TextView)layout[i].findViewById(R.id.haberMetin);
                haberMetin.setText(haberBaslik[i]);
                // Picasso loads the image asynchronously, so rows appear before their images do.
                Picasso.with(this).load(haberResim[i]).into(haberResimVer);
                haberResimVer.getLayoutParams().height = rYBoyut;

                // The listener needs a final copy of the loop index to know which address to open.
                final int x=i;

                RelativeLayout icTablo=(RelativeLayout)layout[i].findViewById(R.id.icTablo);

                icTablo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        secilenHaberAdres=haberAdres[x];
                        haberIcerikAc();
                    }
                });


                haberListeIc.addView(layout[i]);

            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "Lütfen, internet bağlantınızı kontrol ederek yeniden deneyiniz.", Toast.LENGTH_SHORT).show();
        }
    }



    public void haberIcerikAc(){

        icerikAl icerik=new icerikAl();
        // The fetch runs in the background while the layers below are switched at once, so the
        // detail layer shows the old page or a blank one until onPostExecute loads the new HTML.
        icerik.execute();

        RelativeLayout haberListeKatman=(RelativeLayout)findViewById(R.id.haberListeKatman);
        RelativeLayout haberIcerikKatman=(RelativeLayout)findViewById(R.id.haberIcerikKatman);

        haberListeKatman.setVisibility(View.INVISIBLE);
        haberIcerikKatman.setVisibility(View.VISIBLE);
        acildi=1;

    }

    public void haberIcerikKapat(View view){
        RelativeLayout haberListeKatman=(RelativeLayout)findViewById(R.id.haberListeKatman);
        RelativeLayout haberIcerikKatman=(RelativeLayout)findViewById(R.id.haberIcerikKatman);

        haberListeKatman.setVisibility(View.VISIBLE);
        haberIcerikKatman.setVisibility(View.INVISIBLE);

        WebView sayfa=(WebView) findViewById(R.id.webView);
        // Blanking the WebView keeps the last item from showing when the next one opens before its
        // fetch completes.
        sayfa.loadUrl("about:blank");
        acildi = 0;
    }

    public void habereGec(View view){
        TextView haberIsimView=(TextView)findViewById(R.id.haberIsim);
        TextView duyuruIsimView=(TextView)findViewById(R.id.duyuruIsim);
        TextView icerikBaslikView=(TextView)findViewById(R.id.icerikBaslik);

        // The two tab label colours are swapped only when the category changes.
        if(kategori!=1){
            int temp_color = haberIsimView.getCurrentTextColor();

            haberIsimView.setTextColor(duyuruIsimView.getCurrentTextColor());
            duyuruIsimView.setTextColor(temp_color);
        }

        kategori=1;
        icerikBaslikView.setText("Haberler");

        haberAl haber=new haberAl();
        haber.execute();
    }

    public void duyuruGec(View view){
        TextView haberIsimView=(TextView)findViewById(R.id.haberIsim);
        TextView duyuruIsimView=(TextView)findViewById(R.id.duyuruIsim);
        TextView icerikBaslikView=(TextView)findViewById(R.id.icerikBaslik);

        if(kategori!=2){
            int temp_color = haberIsimView.getCurrentTextColor();

            haberIsimView.setTextColor(duyuruIsimView.getCurrentTextColor());
            duyuruIsimView.setTextColor(temp_color);
        }

        kategori=2;

        icerikBaslikView.setText("Duyurular");

        haberAl haber=new haberAl();
        haber.execute();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back first closes an open item, then returns from category 2 to category 1, and only
            // from category 1 with no item open does it finish the activity.
            if(acildi==1){
                View v = new View(MainActivity.this);
                haberIcerikKapat(v);
                acildi = 0;
            }else{
                if(kategori==2){
                    View v = new View(MainActivity.this);
                    habereGec(v);
                }else{
                    finish();
                }
            }
            handled = true;
        }
        // Only the back key is reported as handled; other keys return false without reaching the
        // superclass.
        return handled;
    }



    public class haberAl extends AsyncTask<Void,Void,Void>{

        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Örnek Okul.");
            progressDialog.setMessage("Lütfen Bekleyiniz...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        protected Void doInBackground(Void... params) {

            try {
                String kategoriAdres="";
                if(kategori==1){
                    kategoriAdres="http://okul.example/tema/icerik.php?KATEGORINO=126431";
                }else if(kategori==2){
                    kategoriAdres="http://okul.example/tema/icerik.php?KATEGORINO=126432";
                }
                Document doc = Jsoup.connect(kategoriAdres).get();

                int sayi=0;


                Elements metaBaslik =doc.select("div[id=liste] div[class=row]");
                for(Element baslik : metaBaslik){
                    sayi++;
                }



                Log.v("Haber Sayısı : ",String.valueOf(sayi));

                // The row count is halved to size the arrays, e.g. 20 matches give 10 items and 21
                // give 10 as well.
                haberSayisi= sayi/2;

                haberResim =new String[haberSayisi];
                haberBaslik = new String[haberSayisi];
                haberAdres = new String[haberSayisi];


                int i = 0;
                // Each image supplies the title from its alt text and the image URL from its src,
                // so both arrays share index i.
                metaBaslik =doc.select("div[id=liste] div[class=row] a[class=thumb_image_list] img");
                for(Element baslik : metaBaslik){
                    String data = baslik.attr("alt");
                    haberBaslik[i]=data;
                    data = baslik.attr("src");
                    // src is appended directly to the host, while href below gets a slash added in
                    // between.
                    haberResim[i]="http://okul.example"+data;
                    i++;
                    Log.w("bunlar resim",data);
                }

                i=0;
                // Addresses are filled in a separate pass, so a row's address pairs with its title
                // only by document order.
                metaBaslik =doc.select("div[id=liste] div[class=row] div[class=row] a");
                for(Element baslik : metaBaslik){
                    String data = baslik.attr("href");
                    haberAdres[i]="http://okul.example/"+data;
                    i++;
                    Log.w(String.valueOf(i),data);
                }



            } catch (Exception e) {
                e.printStackTrace();
                // Nulling haberResim is the only failure signal that onPostExecute passes on to
                // haberListele.
                haberResim=null;
            }

            return null;
        }

        /**
         * Runs on the UI thread, so the list views can be rebuilt here. If fetching or parsing
         * failed, haberResim is null and haberListele shows the connection toast.
         */
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            haberListele();
        }
    }


    public class icerikAl extends AsyncTask<Void,Void,Void>{

        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Haberler");
            progressDialog.setMessage("Haberler Yükleniyor.");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        protected Void doInBackground(Void... params) {

            Log.w("Secilen Sayfa :",String.valueOf(secilenHaberAdres));

            try {

                Document doc = Jsoup.connect(secilenHaberAdres).get();

                // The three removals prune parts of the detail container before its HTML is taken,
                // so they never reach the WebView.
                Elements tableElements = doc.select("div[id=ayrinti_liste] div[class=row] div[class=col-sm-4]");
                tableElements.remove();

                tableElements = doc.select("div[id=ayrinti_liste] div[class=row] small");
                tableElements.remove();

                tableElements = doc.select("div[id=ayrinti_liste] div[id=bilgi]");
                tableElements.remove();

                Elements metaBaslik =doc.select("div[id=ayrinti_liste]");
                // The last match wins. If nothing matches, the page is blank; if the fetch throws,
                // the connection message is shown.
                datam="";
                for(Element baslik : metaBaslik){
                    datam = baslik.html();
                    // Adding a width attribute to every img tag makes the images scale to the
                    // WebView width.
                    datam=datam.replaceAll("<img", "<img width='100%'");
                    Log.w("SAYFA :",datam);
                }


            } catch (Exception e) {
                // On any failure the message itself becomes the page body that onPostExecute
                // shows.
                datam="Lütfen, internet bağlantınızı kontrol ederek yeniden deneyiniz.";
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            WebView sayfa=(WebView)findViewById(R.id.webView);

            String mimeType = "text/html; charset=utf-8";
            String encoding = "UTF-8";
            String htmlText = "<html><body style='margin-left: 10px;margin-top: 10px;margin-right: 20px;margin-bottom: 15px;'>"+datam+"</body></html>";


            // Using the item address as base URL lets relative links and image paths in the
            // extracted HTML resolve against the item page.
            sayfa.loadDataWithBaseURL(secilenHaberAdres, htmlText, mimeType, encoding, null);

            acildi=1;
        }
    }


    /**
     * Only the delayed runnable in onCreate calls this; tab switches and item opens fetch without
     * checking.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
