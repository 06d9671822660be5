package com.solderia.rippleeffectmaker.adapter;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.filter.Callbacks;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    @Test
    public void bindingTheLastRowAsksForTheNextPage() {
        final List<Integer> bound = new ArrayList<>();
        final List<Integer> pageRequests = new ArrayList<>();
        ItemAdapter adapter = new ItemAdapter();
        adapter.setItems(3, new Callbacks.AdapterCallback() {
            @Override
            public int getItemType(int position) {
                return position == 0 ? 7 : 1;
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup container, int type) {
                return new ItemAdapter.ItemViewHolder(new View(RuntimeEnvironment.getApplication()));
            }

            @Override
            public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
                bound.add(position);
            }
        });
        adapter.setEndListener(new Callbacks.ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                pageRequests.add(progress);
            }
        });

        assertEquals(7, adapter.getItemViewType(0));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(null, 1);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(0, pageRequests.size());
        adapter.onBindViewHolder(holder, 2);

        assertEquals(1, pageRequests.size());
        assertEquals(3, (int) pageRequests.get(0));
        assertEquals(2, bound.size());
    }
}
