/*
 * Robolectric tests of article search: submitting a query from the action bar, paging through
 * results, opening one, and the empty and offline cases. The search helper submits the query,
 * checks that a SearchResultFragment is shown and waits for its loading view to go before it
 * returns the fragment's view. Results arrive as ROME SyndEntry items, which results turns into
 * article numbers.
 */
package com.zallanex.fuzo;

import static org.junit.Assert.*;
import static com.zallanex.fuzo.NavigationTest.shown;
import static standin.StartApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.syndication.feed.synd.SyndEntry;
import com.zallanex.fuzo.fragments.SearchResultFragment;
import com.zallanex.fuzo.fragments.SimpleDetailFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Types the query into the action bar's search and waits for the loading view to go. */
    private static View search(Futurezone main, String query) throws Exception {
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        idle();
        assertTrue(shown(main) instanceof SearchResultFragment);
        View view = shown(main).getView();
        // Returning before this would read a list that is still being filled.
        await(() -> view.findViewById(R.id.search_result_loading_view).getVisibility() == View.GONE);
        return view;
    }

    private static List<String> results(ListView list) {
        List<String> articles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String link = ((SyndEntry) list.getAdapter().getItem(i)).getLink();
            // The number after the last hyphen of the link, e.g. a link ending in artikel-24 gives
            // 24.
            articles.add(link.substring(link.lastIndexOf('-') + 1));
        }
        return articles;
    }

    @Test
    public void resultsPageOnAndOpenTheirArticle() throws Exception {
        Futurezone main = launch();
        ListView list = search(main, "Zukunft").findViewById(R.id.result_list);
        // The first page holds 20 results.
        assertEquals(20, list.getAdapter().getCount());
        // Selecting the last row, 19, makes the list fetch more; 24 articles match, so four more
        // arrive.
        list.setSelection(19);
        await(() -> list.getAdapter().getCount() > 20);
        List<String> expected = new ArrayList<String>();
        for (int i = 1; i <= 24; i++) {
            expected.add(String.valueOf(i));
        }
        assertEquals("every match once, in order", expected, results(list));

        // Row 2 is article 3, whose title the detail screen must show.
        list.performItemClick(null, 2, 2);
        await(() -> shown(main) instanceof SimpleDetailFragment
                && shown(main).getView().findViewById(R.id.fragment_detail_real_view).getVisibility() == View.VISIBLE);
        assertEquals("Cloud-Anbieter wächst stark", ((TextView) shown(main).getView().findViewById(R.id.detail_title)).getText().toString());

        // Back stack size before the second search; opening a result and leaving before it loads
        // must, after settling, leave the same count, so the pending load adds no screen.
        int screens = main.getSupportFragmentManager().getBackStackEntryCount();
        ((ListView) search(main, "Mars").findViewById(R.id.result_list)).performItemClick(null, 0, 0);
        main.getSupportFragmentManager().popBackStackImmediate(); // left before the article came
        settle();
        assertEquals(screens, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void noMatchShowsNoResultsAndAFailureTheErrorToast() throws Exception {
        Futurezone main = launch();
        View none = search(main, "Quantenschaum");
        assertEquals(View.VISIBLE, none.findViewById(R.id.search_no_results_layout).getVisibility());
        // An empty result is not an error, so no toast is shown.
        assertNull(ShadowToast.getLatestToast());

        // With the server stopped the search fails and shows error_unknown; the finally block
        // restarts the server for later tests.
        NewsServer.stop();
        try {
            search(main, "Mars");
            assertEquals(main.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        } finally {
            NewsServer.start();
        }
    }
}
