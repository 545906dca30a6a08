package com.lanlanix.gano.bbhd3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ThumbActivityTest extends AppTestBase {
	static final int[] IVS = { R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5 };

	ThumbActivity open() {
		return Robolectric.buildActivity(ThumbActivity.class).setup().get();
	}

	void waitForScreen(final ThumbActivity activity) throws InterruptedException {
		waitFor(() -> {
			MyTab tab = ThumbActivity.getTab();
			for (int i = 0; i < IVS.length; i++)
				if (tab.browsePosition + i < tab.thumbList.size() && bitmapOf((ImageView) activity.findViewById(IVS[i])) == null)
					return false;
			return !tab.thumbList.isEmpty();
		});
	}

	@Test
	public void showsServerAPopularPageOne() throws Exception {
		ThumbActivity activity = open();
		waitForScreen(activity);
		assertTrue(MyApp.mServer instanceof MyServerA);
		assertEquals(Tabs.POPULAR, MyApp.mServer.currentTab);
		assertEquals("http://wallbase.cc/toplist/0/23/gteq/0x0/0/100/32/3d", sites.requests.get(0));
		MyTab tab = ThumbActivity.getTab();
		assertEquals(32, tab.thumbList.size());
		for (int i = 0; i < IVS.length; i++) {
			ImageView iv = (ImageView) activity.findViewById(IVS[i]);
			assertEquals(tab.thumbList.get(i).smallThumbUrl, iv.getTag());
			assertEquals(160, bitmapOf(iv).getWidth());
		}
	}
}
