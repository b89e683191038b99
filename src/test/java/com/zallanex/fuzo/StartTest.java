/*
 * Robolectric test of the first screen after the splash, plus the articles helper that other tests
 * use to read a list as article numbers. The front-page list mixes the ticker and featured feeds
 * with one ad row, and the test checks the row order, one row's texts and colour bar, and the
 * sponsor marks.
 */
package com.zallanex.fuzo;

import static org.junit.Assert.*;
import static standin.StartApp.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ListView;

import com.zallanex.fuzo.rss.RssItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheFrontPageOfTickerAndFeatured() throws Exception {
        Futurezone main = launch();

        assertEquals("Futurezone", main.getActionBar().getTitle().toString());
        // splash comes from the StartApp static import; its interstitial must carry the front-page
        // unit.
        assertEquals("/1000001/fuzo_interstitial_frontpage", splash.interstitialAd.getAdUnitId());

        // Seven of the ticker, two featured, three of the ticker, then the rest of each; the ad at row 1.
        assertEquals(Arrays.asList("1", "ad", "2", "3", "4", "5", "6", "7", "2", "9", "8", "9", "10", "11", "12", "13",
                "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "19"), articles(list(page(main, 0))));

        // Articles 2 and 9 show up in both the ticker and the featured part and are listed twice,
        // so the merge keeps duplicates: 28 rows, 27 of them articles.
        ListView list = list(page(main, 0));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Neues Gesetz zur Datenspeicherung", ((TextView) first.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Der Nationalrat beschließt strengere Regeln.", ((TextView) first.findViewById(R.id.list_item_description)).getText().toString());
        // Row 0's colour bar is a ColorDrawable holding the netzpolitik colour from resources.
        assertEquals(main.getResources().getColor(R.color.netzpolitik_color), ((ColorDrawable) first.findViewById(R.id.color_bar).getBackground()).getColor());
        assertEquals(View.GONE, first.findViewById(R.id.sponsor_text).getVisibility());
        // Row 5 is article 5, since row 1 is the ad, and shows both sponsor views.
        View sponsored = list.getAdapter().getView(5, null, list);
        assertEquals(View.VISIBLE, sponsored.findViewById(R.id.sponsor_text).getVisibility());
        assertEquals(View.VISIBLE, sponsored.findViewById(R.id.sponsor_image).getVisibility());
    }

    /** A list's rows as article numbers, "ad" for the ad row. */
    static List<String> articles(ListView list) {
        ListAdapter rows = list.getAdapter();
        List<String> articles = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            String link = ((RssItem) rows.getItem(i)).getLink();
            // A row counts as the ad only when the adapter has exactly two view types and this row
            // is of type 1; with one type every row is read as an article. The cast comes first,
            // so even the ad row's item must be a non-null RssItem.
            articles.add(rows.getItemViewType(i) == 1 && rows.getViewTypeCount() == 2 ? "ad" : link.substring(link.lastIndexOf('-') + 1));
        }
        return articles;
    }
}
