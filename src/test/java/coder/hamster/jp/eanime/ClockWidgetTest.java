/*
 * Checks that the app's widget receiver and its metadata lead to a layout holding an analog clock.
 * The package manager finds the receiver for the widget update broadcast, its provider XML names
 * the initial layout, and RemoteViews inflates that layout.
 */
package coder.hamster.jp.eanime;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.AnalogClock;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
	@Test
	public void launcherFindsTheWidgetAndShowsItsClock() throws Exception {
		Context c=RuntimeEnvironment.getApplication();
		PackageManager pm=c.getPackageManager();
		Intent update=new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(c.getPackageName());
		// The first receiver in this package answering widget updates; it must be the framework's
		// own AppWidgetProvider class.
		ActivityInfo info=pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
		assertEquals("android.appwidget.AppWidgetProvider", info.name);
		XmlResourceParser xml=info.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while(xml.next()!=XmlResourceParser.START_TAG);
		int layout=xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		RemoteViews views=new RemoteViews(c.getPackageName(), layout);
		// Applying the RemoteViews inflates the layout, where the analogClock id must be an
		// AnalogClock.
		assertTrue(views.apply(c, new FrameLayout(c)).findViewById(R.id.analogClock) instanceof AnalogClock);
	}
}
