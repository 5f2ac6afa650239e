/*
 * Filters purchases by signature. doVerify checks each purchase with verify and reports the ones
 * that pass through a single onSuccess call, never onError, even when the list ends up empty;
 * three purchases with one bad signature give a list of two.
 */
package com.jalsario.tower.purchases;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.BasePurchaseVerifier;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

/**
 * Passes on only the purchases whose signature (SHA1withRSA over the purchase data) verifies
 * against the app's base64 X.509 public key. With a key that cannot be read, none is passed on.
 */
public class MyPurchaseVerifier extends BasePurchaseVerifier {

    private final String base64PublicKey;

    public MyPurchaseVerifier(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    @Override
    protected void doVerify(@Nonnull List<Purchase> purchases, @Nonnull RequestListener<List<Purchase>> listener) {
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (verify(purchase)) {
                verified.add(purchase);
            }
        }
        listener.onSuccess(verified);
    }

    private boolean verify(Purchase purchase) {
        try {
            // The key is decoded and parsed again for every purchase; Base64.DEFAULT also accepts
            // line breaks in the encoded text.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // This must be the exact signed text, the UTF-8 bytes of purchase.data unchanged, or
            // verify returns false.
            signature.update(purchase.data.getBytes(Charset.forName("UTF-8")));
            return signature.verify(Base64.decode(purchase.signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A key or signature that cannot be read verifies nothing.
            return false;
        }
    }
}
