package com.dalviria.kiwivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviria.kiwivpn.activity.StartVpnActivity;
import com.dalviria.kiwivpn.ads.MoreAppActivity;
import com.dalviria.kiwivpn.device.Device;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class MoreAppTest extends AppTestBase {

    @Before
    public void storedAdUnits() {
        ADHelper.AMNative = "native-unit";
        ADHelper.AMBanner = "banner-unit";
    }

    private static MoreAppActivity open() {
        MoreAppActivity screen = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        LinearLayout nativeAd = screen.findViewById(R.id.adView);
        waitFor("the app list", () -> grid.getChildCount() > 0 || nativeAd.getChildCount() > 0);
        return screen;
    }

    @Test
    public void theGridShowsTheAppsAndOpensTheirLinks() {
        MoreAppActivity screen = open();
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount()); // the ad slot, then two apps
        assertTrue(grid.getChildAt(0) instanceof LinearLayout);
        TextView name = grid.getChildAt(1).findViewById(R.id.txtAppName);
        assertEquals("Kiwi Notes", name.getText().toString());
        ImageView icon = grid.getChildAt(1).findViewById(R.id.imageViewIcon);
        waitFor("the icon", () -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.adView)).getChildCount());

        grid.getChildAt(2).findViewById(R.id.linearLayout).performClick();
        Intent link = Device.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalviria.kiwiweather", link.getDataString());
    }

    @Test
    public void adSlotsStandFirstAndAfterEvery700Apps() throws Exception {
        StringBuilder apps = new StringBuilder();
        for (int i = 0; i < 700; i++) {
            apps.append("App ").append(i).append("\thttps://apps.example/").append(i).append("\tkiwinotes.png\n");
        }
        Path file = DATA.toPath().resolve("apps.tsv");
        String kept = Files.readString(file, StandardCharsets.UTF_8);
        Files.writeString(file, apps, StandardCharsets.UTF_8);
        try {
            RecyclerView grid = open().findViewById(R.id.recycler_view);
            RecyclerView.Adapter<?> adapter = grid.getAdapter();
            GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
            assertEquals(702, adapter.getItemCount());
            assertEquals(3, spans.getSpanSize(0));
            assertEquals(1, spans.getSpanSize(1));
            assertEquals(1, spans.getSpanSize(699));
            assertEquals(3, spans.getSpanSize(700));
            assertEquals(1, spans.getSpanSize(701));
            assertEquals(adapter.getItemViewType(1), adapter.getItemViewType(701));
        } finally {
            Files.writeString(file, kept, StandardCharsets.UTF_8);
        }
    }

    private static void assertNativeAdInstead() {
        MoreAppActivity screen = open();
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter());
        LinearLayout nativeAd = screen.findViewById(R.id.adView);
        assertEquals("native-unit", ((AdView) nativeAd.getChildAt(0)).getAdUnitId());
    }

    @Test
    public void withoutAppsTheNativeAdShows() throws Exception {
        editData("apps.tsv", "Kiwi Notes", "# Kiwi Notes");
        editData("apps.tsv", "Kiwi Weather", "# Kiwi Weather");
        try {
            assertNativeAdInstead();
        } finally {
            editData("apps.tsv", "# Kiwi", "Kiwi");
        }
        editData("backend.properties", "package_name=com.dalviria.kiwivpn", "package_name=other");
        try {
            assertNativeAdInstead();
        } finally {
            editData("backend.properties", "package_name=other", "package_name=com.dalviria.kiwivpn");
        }
        Device.stopServers();
        try {
            assertNativeAdInstead();
            try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) { // accepts, never answers
                assertNativeAdInstead();
            }
        } finally {
            Device.startServers(DATA);
        }
    }

    @Test
    public void yesExitsNoReturnsAndBackStays() {
        MoreAppActivity screen = open();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btnNo).performClick();
        assertEquals(StartVpnActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        MoreAppActivity again = open();
        again.findViewById(R.id.btnYes).performClick();
        assertTrue(again.isFinishing());
        assertNull(Device.nextStarted());
    }
}
