/*
 * Runs the util helpers through their real code under Robolectric, with each test standing alone.
 * It covers date formatting and relative times in the default zone, an RSA round trip, image
 * compression to JPEG, manifest metadata, preference objects, and the stored payment results and
 * verify counter in SdkPreferences. Only relativeTimeUsesLocalDays changes shared state, the
 * default TimeZone, and it restores it in finally.
 */
package com.draviza.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.draviza.sdk.pay.PaymentResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The util helpers (DateUtil, RsaUtils, ImageFileUtil, PreferenceUtil, ResourceUtils and others) through their real code. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void dateUtil() {
        // The output pattern drops the seconds.
        assertEquals("05/03/2020 14:07", DateUtil.parseAndFormat("2020-03-05 14:07:09", DateUtil.DATETIME_FORMAT, "dd/MM/yyyy HH:mm"));
        assertEquals("2020年03月05日-2021年01月02日", DateUtil.describeRange(
                DateUtil.parseDate("2020-03-05", DateUtil.DATE_FORMAT), DateUtil.parseDate("2021-01-02", DateUtil.DATE_FORMAT)));
        // 30 days is 2,592,000,000 ms, which is 30 × 86,400 = 2,592,000 seconds.
        assertEquals(30 * 86400, DateUtil.timeSpanOf(30L * 86400 * 1000).getTotalSeconds());
        // The start of the month for 5 March at 14:07:09 is 1 March at midnight, compared as epoch
        // millis.
        assertEquals(DateUtil.parseDate("2020-03-01", DateUtil.DATE_FORMAT).getTime(),
                DateUtil.startOfMonthMillis(DateUtil.parseDate("2020-03-05 14:07:09", DateUtil.DATETIME_FORMAT)));
    }

    /** Days count from local midnight: a zone where UTC midnight falls between it and now, or before it. */
    @Test
    public void relativeTimeUsesLocalDays() {
        TimeZone zone = TimeZone.getDefault();
        // Etc/GMT-10 is UTC+10, because these IDs invert the sign. At 03:00 UTC it is 13:00 there,
        // and local midnight was 14:00 UTC the day before, so UTC midnight lies between it and
        // now. At 15:00 UTC, under UTC-10, local midnight was 10:00 UTC that day, after UTC
        // midnight. In either case counting UTC days would disagree with local days.
        TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() % 86400000L < 43200000L ? "Etc/GMT-10" : "Etc/GMT+10"));
        try {
            // Today's local midnight, found by formatting today's date and parsing it back in the
            // default zone.
            long midnight = DateUtil.parseDate(DateUtil.format(new Date(), DateUtil.DATE_FORMAT), DateUtil.DATE_FORMAT).getTime();
            // One second before midnight must read as yesterday; one second after must read as
            // some hours ago.
            assertEquals("昨天", DateUtil.getRelativeTime(new Date(midnight - 1000)));
            assertTrue(DateUtil.getRelativeTime(new Date(midnight + 1000)).endsWith("小时前"));
        } finally {
            // Restores the zone so that later tests are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rsaRoundTrip() throws Exception {
        HashMap<String, Object> keys = RsaUtils.generateKeyPairs();
        // Keys go out as Base64 and come back through the parsers, so the parsers are tested as
        // well.
        RSAPublicKey pub = RsaUtils.parsePublicKey(Base64.encodeToString(((RSAPublicKey) keys.get("public")).getEncoded(), Base64.DEFAULT));
        RSAPrivateKey priv = RsaUtils.parsePrivateKey(Base64.encodeToString(((RSAPrivateKey) keys.get("private")).getEncoded(), Base64.DEFAULT));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            text.append("order-").append(i).append("|주문 확인");
        }
        String cipher = RsaUtils.encryptByPublicKey(text.toString(), pub);
        // Each block encrypts to 256 bytes, and 512 characters per block means two characters per
        // byte.
        assertEquals(2 * 512, cipher.length()); // 200 chars, 320 UTF-8 bytes: two 245-byte blocks of a 2048-bit key
        assertEquals(text.toString(), RsaUtils.decryptByPrivateKey(cipher, priv));
    }

    @Test
    public void compressImageHalvesWideImage() throws Exception {
        File taken = new File(Environment.getExternalStorageDirectory(), ctx.getPackageName());
        taken.createNewFile(); // a file where the images' folder goes
        // createImageUri must return null, not throw, when its folder cannot be made.
        assertNull(ImageFileUtil.createImageUri(ctx));
        taken.delete();
        // Copying a missing file must not throw; nothing else is checked.
        ImageFileUtil.copyFile(new File(ctx.getCacheDir(), "missing.png"), new File(ctx.getCacheDir(), "copy.png"));
        File src = new File(ctx.getCacheDir(), "wide.png");
        FileOutputStream out = new FileOutputStream(src);
        // A 2400 × 60 PNG; compressImage must halve it to 1200 wide and write it as JPEG.
        Bitmap.createBitmap(2400, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File result = ImageFileUtil.compressImage(Uri.fromFile(src), ctx);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // inJustDecodeBounds fills outWidth without decoding the pixels.
        BitmapFactory.decodeFile(result.getPath(), o);
        assertEquals(1200, o.outWidth);
        // The first two bytes are combined big-endian.
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(result);
        in.read(head);
        in.close();
        assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF)); // JPEG start marker
    }

    @Test
    public void metaDataOfAManifestWithNone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A plain Activity has no metadata, so the string comes back null and the boolean false.
        assertNull(ResourceUtils.getMetaDataString(activity, "key"));
        assertFalse(ResourceUtils.getMetaDataBoolean(activity, "key"));
    }

    @Test
    public void preferenceObjectRoundTrip() {
        ArrayList<String> value = new ArrayList<>(Arrays.asList("a", "b"));
        PreferenceUtil.putObject(ctx, "obj", value);
        // equals compares the elements, so a restored copy passes.
        assertEquals(value, PreferenceUtil.getObject(ctx, "obj"));
    }

    @Test
    public void sdkPreferences() {
        SdkPreferences.addPaymentResult(ctx, payment("A"));
        SdkPreferences.addPaymentResult(ctx, payment("B"));
        // A different object with the same order number removes A.
        SdkPreferences.removePaymentResult(ctx, payment("A"));
        List<PaymentResult> left = SdkPreferences.getPaymentResults(ctx);
        assertEquals(1, left.size());
        assertEquals("B", left.get(0).getOrderNum());

        for (int i = 0; i < 3; i++) {
            // Three false answers, true on the fourth, then false again.
            assertFalse(SdkPreferences.consumeVerifyCount(ctx, "x"));
        }
        assertTrue(SdkPreferences.consumeVerifyCount(ctx, "x"));
        assertFalse(SdkPreferences.consumeVerifyCount(ctx, "x"));
    }

    /**
     * Only the order number is set.
     */
    private static PaymentResult payment(String orderNum) {
        PaymentResult p = new PaymentResult();
        p.setOrderNum(orderNum);
        return p;
    }
}
