package com.draviza.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.draviza.sdk.pay.PaymentResult;

import org.junit.Test;
import org.junit.runner.RunWith;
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
import java.util.List;

/** Job 15's util helpers through their real code. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void dateUtil() {
        assertEquals("05/03/2020 14:07", DateUtil.parseAndFormat("2020-03-05 14:07:09", DateUtil.DATETIME_FORMAT, "dd/MM/yyyy HH:mm"));
        assertEquals("2020年03月05日-2021年01月02日", DateUtil.describeRange(
                DateUtil.parseDate("2020-03-05", DateUtil.DATE_FORMAT), DateUtil.parseDate("2021-01-02", DateUtil.DATE_FORMAT)));
        assertEquals(30 * 86400, DateUtil.timeSpanOf(30L * 86400 * 1000).getTotalSeconds());
    }

    @Test
    public void rsaRoundTrip() throws Exception {
        HashMap<String, Object> keys = RsaUtils.generateKeyPairs();
        RSAPublicKey pub = RsaUtils.parsePublicKey(Base64.encodeToString(((RSAPublicKey) keys.get("public")).getEncoded(), Base64.DEFAULT));
        RSAPrivateKey priv = RsaUtils.parsePrivateKey(Base64.encodeToString(((RSAPrivateKey) keys.get("private")).getEncoded(), Base64.DEFAULT));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            text.append("order-").append(i).append("|");
        }
        String cipher = RsaUtils.encryptByPublicKey(text.toString(), pub);
        assertEquals(2 * 256, cipher.length()); // 130 chars need two 117-byte blocks
        assertEquals(text.toString(), RsaUtils.decryptByPrivateKey(cipher, priv));
    }

    @Test
    public void compressImageHalvesWideImage() throws Exception {
        File src = new File(ctx.getCacheDir(), "wide.png");
        FileOutputStream out = new FileOutputStream(src);
        Bitmap.createBitmap(2400, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File result = ImageFileUtil.compressImage(Uri.fromFile(src), ctx);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getPath(), o);
        assertEquals(1200, o.outWidth);
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(result);
        in.read(head);
        in.close();
        assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF)); // JPEG start marker
    }

    @Test
    public void preferenceObjectRoundTrip() {
        ArrayList<String> value = new ArrayList<>(Arrays.asList("a", "b"));
        PreferenceUtil.putObject(ctx, "obj", value);
        assertEquals(value, PreferenceUtil.getObject(ctx, "obj"));
    }

    @Test
    public void sdkPreferences() {
        SdkPreferences.addPaymentResult(ctx, payment("A"));
        SdkPreferences.addPaymentResult(ctx, payment("B"));
        SdkPreferences.removePaymentResult(ctx, payment("A"));
        List<PaymentResult> left = SdkPreferences.getPaymentResults(ctx);
        assertEquals(1, left.size());
        assertEquals("B", left.get(0).getOrderNum());

        for (int i = 0; i < 3; i++) {
            assertFalse(SdkPreferences.consumeVerifyCount(ctx, "x"));
        }
        assertTrue(SdkPreferences.consumeVerifyCount(ctx, "x"));
        assertFalse(SdkPreferences.consumeVerifyCount(ctx, "x"));
    }

    private static PaymentResult payment(String orderNum) {
        PaymentResult p = new PaymentResult();
        p.setOrderNum(orderNum);
        return p;
    }
}
