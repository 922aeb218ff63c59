/*
 * A test layout that inflates a list, a size label and an add button, and fills the list three
 * items at a time. It overrides requestLayout so that every layout request also posts a runnable,
 * which measures and lays out the view again at its current bounds.
 */
package com.dorvorix.app.im.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;

import java.util.ArrayList;
import java.util.List;

public class MyTestView extends LinearLayout {
    private RecyclerView recyclerView;
    private TextView tv_size;
    private List<String> mData = new ArrayList<>();
    private MyTestAdapter myTestAdapter;

    private Handler handler = new Handler();
    /**
     * Measures with EXACTLY specs of the current width and height and lays out at the current
     * edges, so the view's size stays the same while its children are measured and placed again.
     * Before the first layout both sizes are 0.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            Log.e("Tag", "控件-------run");
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    public MyTestView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        Log.e("Tag", "444444---------");
    }

    public MyTestView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr, 0);
        Log.e("Tag", "333333---------");
        initView();
    }

    public MyTestView(Context context, AttributeSet attrs) {

        super(context, attrs, 0);
        Log.e("Tag", "22222-------");
        initView();
    }

    public MyTestView(Context context) {
        super(context, null);
        Log.e("Tag", "11111---------");
        initView();
    }


    private void initView() {
        // The layout is inflated with attachToRoot false and then attached by addView below, so
        // its root becomes a single child of this LinearLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_my_test, this, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        tv_size = view.findViewById(R.id.tv_size);
        view.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        myTestAdapter = new MyTestAdapter(recyclerView, R.layout.item_my_test, mData);
        recyclerView.setAdapter(myTestAdapter);
        addView(view);
        initData();
    }

    private void initData() {
        // Each call appends "0", "1" and "2" again, so the list holds 3 items after construction
        // and 6 after the first tap.
        for (int i = 0; i < 3; i++) {
            mData.add("" + i);
        }
        myTestAdapter.notifyDataSetChanged();
        tv_size.setText("" + mData.size());

        recyclerView.postInvalidate();
        recyclerView.invalidate();
        // A child's requestLayout passes up the view tree to this view's overridden requestLayout,
        // which queues measureAndLayout.
        recyclerView.requestLayout();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        Log.e("Tag", "控件-------requestLayout");
        // post queues the same runnable again on every call, so each request made before it runs
        // triggers another pass.
        post(measureAndLayout);
    }
}
