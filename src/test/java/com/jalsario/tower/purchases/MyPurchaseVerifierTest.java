/*
 * Builds RSA key pairs, signs purchase JSON with SHA1withRSA, makes library Purchase objects
 * through their package-private constructor, and hands them to a MyPurchaseVerifier built from a
 * base64 public key. verify() waits for the listener's answer by polling the main looper, and each
 * test checks which purchases come back: only the one signed by the matching key, and none when
 * the verifier is given the placeholder text instead of a key.
 */
package com.jalsario.tower.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import com.jalsario.tower.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

/** Signatures of store purchases, checked against the key the verifier holds. */
@RunWith(RobolectricTestRunner.class)
public class MyPurchaseVerifierTest {

    /**
     * The first %s is the product id and the second makes each purchase token distinct; every
     * other field is fixed.
     */
    private static final String DATA = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.jalsario.tower\",\"productId\":\"%s\","
            + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-%s\"}";

    @Test
    public void passesOnlyPurchasesSignedWithItsKey() throws Exception {
        KeyPair mine = keyPair();
        KeyPair other = keyPair();
        Purchase signed = purchase("1dollar", mine);
        // Signed with another pair, so the held key cannot verify it.
        Purchase foreign = purchase("3dollar", other);
        Purchase unsigned = (Purchase) constructor().newInstance(String.format(DATA, "5dollar", "c"), "");
        // Keeps the genuine signature but changes the signed data, so the two no longer match.
        Purchase tampered = (Purchase) constructor().newInstance(signed.data.replace("1dollar", "99dollar"), signed.signature);

        // The public key's encoded form in base64 without line breaks, the same text the verifier
        // is built from.
        String key = Base64.encodeToString(mine.getPublic().getEncoded(), Base64.NO_WRAP);
        List<Purchase> passed = verify(new MyPurchaseVerifier(key), signed, foreign, unsigned, tampered);
        // Of the four purchases only the one signed with the held key comes back.
        assertEquals(1, passed.size());
        assertEquals("1dollar", passed.get(0).sku);
    }

    @Test
    public void theCodesPlaceholderKeyPassesNothing() throws Exception {
        Purchase signed = purchase("1dollar", keyPair());
        // Comes back as an empty list rather than an error, since verify would fail its cast on an
        // exception.
        assertEquals(0, verify(new MyPurchaseVerifier("YOUR_BASE64_ENCODED_PUBLIC_KEY"), signed).size());
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a fresh 1024-bit pair, so two calls never share a key.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A purchase as the store reports it: its JSON data and the data's SHA1withRSA signature in base64. */
    private static Purchase purchase(String sku, KeyPair keys) throws Exception {
        String data = String.format(DATA, sku, sku);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // The signature covers the UTF-8 bytes of exactly this data string and is stored as base64
        // without line breaks.
        return (Purchase) constructor().newInstance(data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    /** The library builds purchases from the store's data; its constructor is package-private. */
    private static Constructor<?> constructor() throws Exception {
        Constructor<?> constructor = Purchase.class.getDeclaredConstructor(String.class, String.class);
        constructor.setAccessible(true);
        return constructor;
    }

    /** The verifier works off the main thread and answers on it. */
    private static List<Purchase> verify(MyPurchaseVerifier verifier, Purchase... purchases) throws Exception {
        // A one-element array lets the anonymous listener hand back either the verified list or
        // the exception.
        Object[] result = new Object[1];
        verifier.verify(Arrays.asList(purchases), new RequestListener<List<Purchase>>() {
            @Override
            public void onSuccess(List<Purchase> verified) {
                result[0] = verified;
            }

            @Override
            public void onError(int response, Exception e) {
                result[0] = e;
            }
        });
        // Polls up to 2000 times with 5 ms sleeps, running the looper each round so the answer
        // posted to the main thread is delivered.
        for (int i = 0; i < 2000 && result[0] == null; i++) {
            Thread.sleep(5);
            TestSupport.idle(0);
        }
        // A null here means no answer arrived in time; an onError exception instead fails at the
        // cast below with a ClassCastException.
        assertNotNull(result[0]);
        @SuppressWarnings("unchecked")
        List<Purchase> verified = (List<Purchase>) result[0];
        return verified;
    }
}
