package com.obbenor.recyclerview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextThemeWrapper;

import com.obbenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeRefreshRecyclerViewTest {

    @Test
    public void pullToRefreshWorksOnlyOnceAListenerIsSet() {
        SwipeRefreshRecyclerView view = new SwipeRefreshRecyclerView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        SwipeRefreshLayout refresh = view.findViewById(R.id.swipeRefresh);
        assertFalse(refresh.isEnabled());

        view.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });
        assertTrue(refresh.isEnabled());
        view.setRefreshing(true);
        view.stopRefreshing();
        assertFalse(refresh.isRefreshing());
    }
}
