/*
 * Wraps a three-item adapter in HeaderFooterWrapper and adds two footers, each with a load-more
 * callback. It then checks the item count, the view types, and which binds reach the inner adapter
 * or a callback.
 */
package xyz.britetra.space.view.rv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeaderFooterWrapperTest {

    private int loadMoreCalls;
    private int innerBinds;

    @Test
    public void everyFooterFollowsTheItemsAndItsBindAsksForMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView.Adapter<RecyclerView.ViewHolder> inner = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                innerBinds++;
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        HeaderFooterWrapper wrapper = new HeaderFooterWrapper(inner);
        wrapper.addFooterView(new FooterView(activity), () -> loadMoreCalls++);
        wrapper.addFooterView(new View(activity), () -> loadMoreCalls++);

        // Three items plus two footers make five. Footer view types start at 20000 in the order
        // the footers were added, while item 2 keeps the inner type 0.
        assertEquals(5, wrapper.getItemCount());
        assertEquals(0, wrapper.getItemViewType(2));
        assertEquals(20000, wrapper.getItemViewType(3));
        assertEquals(20001, wrapper.getItemViewType(4));

        RecyclerView.ViewHolder holder = inner.onCreateViewHolder(new RecyclerView(activity), 0);
        wrapper.onBindViewHolder(holder, 2);
        // Binding position 2 reaches the inner adapter. Binding the first footer at position 3
        // calls its load-more callback instead, so each counter ends at one.
        wrapper.onBindViewHolder(holder, 3);
        assertEquals(1, innerBinds);
        assertEquals(1, loadMoreCalls);
    }
}
