/*
 * Tests how ForwardChatRecordAdapter binds the rows of a forwarded chat record. Records are built
 * from JSON through Gson, handed over with setNewData, and read back from a RecyclerView laid out
 * at a fixed size. A date header shows on a row only when its day differs from the previous
 * record's. Each row shows the sender and time and then file, order card or text content. File
 * download progress is kept per msgIdClient through putProgress and shown after the row is bound
 * again.
 */
package com.dorvorix.app.im.session.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.ForwardChatRecordEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rows of a forwarded chat record, as ForwardChatRecordAdapter hands them to the record
 * view holders.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardChatRecordAdapterTest {

    private RecyclerView list;
    private ForwardChatRecordAdapter adapter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // The adapter is given the RecyclerView it binds into, and null as its second argument.
        adapter = new ForwardChatRecordAdapter(list, null);
        list.setAdapter(adapter);
    }

    private static long at(int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and the other fields, so each timestamp is exact to the
        // second.
        calendar.clear();
        calendar.set(2020, Calendar.AUGUST, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    // A record as the server's JSON gives it.
    private static ForwardChatRecordEntity record(String type, String attach, String body, String id, long time, String nick) {
        JsonObject json = new JsonObject();
        json.addProperty("msgType", type);
        json.addProperty("attach", attach);
        json.addProperty("body", body);
        json.addProperty("msgIdClient", id);
        json.addProperty("msgTimestamp", time);
        json.addProperty("fromNick", nick);
        // Gson fills the entity from these property names, as the server's JSON does.
        return new Gson().fromJson(json, ForwardChatRecordEntity.class);
    }

    private static ForwardChatRecordEntity fileRecord(String id, long time) {
        // The attachment is given both as the JSON string and as a FileAttachment object set
        // directly, so either field the row reads is filled.
        ForwardChatRecordEntity entity = record("FILE", "{\"url\":\"http://127.0.0.1:1/a.xlsx\",\"ext\":\"xlsx\",\"size\":1024,\"name\":\"对账单.xlsx\"}", null, id, time, "客服小王");
        FileAttachment file = new FileAttachment();
        file.setUrl("http://127.0.0.1:1/a.xlsx");
        file.setExtension("xlsx");
        file.setSize(1024);
        file.setDisplayName("对账单.xlsx");
        entity.setAttachment(file);
        return entity;
    }

    private View row(int position) {
        // A height of 4000 fits all three rows, so each has a bound holder after layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowDayHeaderSenderTimeAndFileOrOrderContent() {
        List<ForwardChatRecordEntity> records = new ArrayList<>();
        records.add(fileRecord("m1", at(24, 10, 53, 34)));
        records.add(record("CUSTOM", "{\"type\":\"order\",\"content\":{\"orderNo\":\"R5087217\",\"partsName\":\"前保险杠皮\",\"vinCode\":\"SA98642\",\"carType\":\"宝马 5系\",\"status\":\"已报价\"}}", null, "m2", at(24, 11, 0, 5), "张三"));
        records.add(record("TEXT", null, "好的，谢谢", "m3", at(25, 9, 1, 2), "张三"));
        adapter.setNewData(records);

        View file = row(0);
        assertEquals(View.VISIBLE, file.findViewById(R.id.ll_date).getVisibility());
        assertEquals("2020-08-24", text(file, R.id.tv_date));
        // The sender and the time are joined by six spaces, and the time shows as hours, minutes
        // and seconds.
        assertEquals("客服小王      10:53:34", text(file, R.id.tv_name_and_time));
        assertEquals(View.VISIBLE, file.findViewById(R.id.view_bottom_line).getVisibility());
        assertEquals(R.drawable.file_ic_excel, shadowOf(((ImageView) file.findViewById(R.id.message_item_file_icon_image)).getDrawable()).getCreatedFromResId());
        assertEquals("对账单.xlsx", text(file, R.id.message_item_file_name_label));
        // A size of 1024 bytes shows as "1.00KB", followed by the not-downloaded status.
        assertEquals("1.00KB  未下载", text(file, R.id.message_item_file_status_label));

        View order = row(1);
        // Row 1 falls on the same day as row 0, so its date header is hidden.
        assertEquals(View.GONE, order.findViewById(R.id.ll_date).getVisibility());
        assertEquals("张三      11:00:05", text(order, R.id.tv_name_and_time));
        assertEquals(View.GONE, order.findViewById(R.id.view_bottom_line).getVisibility());
        assertEquals("R5087217", text(order, R.id.tv_orderNo));
        assertEquals("前保险杠皮", text(order, R.id.tv_partsName));
        assertEquals("SA98642", text(order, R.id.tv_vinCode));
        assertEquals("宝马 5系", text(order, R.id.tv_carType));
        // The order's JSON has no parts code or brand name, so those lines are hidden.
        assertEquals(View.GONE, order.findViewById(R.id.ll_partsCode).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.ll_brandName).getVisibility());

        View next = row(2);
        // Row 2 falls on the next day, so its header shows again.
        assertEquals(View.VISIBLE, next.findViewById(R.id.ll_date).getVisibility());
        assertEquals("2020-08-25", text(next, R.id.tv_date));
        assertEquals("好的，谢谢", text(next, R.id.tv_content));
    }

    @Test
    public void fileRowShowsDownloadProgressWhileRatioBelowOne() {
        List<ForwardChatRecordEntity> records = new ArrayList<>();
        records.add(fileRecord("m1", at(24, 10, 53, 34)));
        adapter.setNewData(records);
        // The first layout binds the row before any progress exists.
        row(0);

        adapter.putProgress("m1", 0.375f);
        adapter.notifyItemChanged(0);
        View file = row(0);
        ProgressBar progress = file.findViewById(R.id.message_item_file_transfer_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A ratio of 0.375 shows as 37, not 38, so the percentage is truncated rather than
        // rounded. The status label hides while the bar shows.
        assertEquals(37, progress.getProgress());
        assertEquals(View.GONE, file.findViewById(R.id.message_item_file_status_label).getVisibility());
    }
}
