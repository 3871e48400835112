package com.rennerix.market.gp.iap

import android.util.Base64
import com.rennerix.framework.utils.LogUtil
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object Security {
    private const val TAG = "IABUtil/Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * Checks that signature is the RSA signature of signedData (a purchase's JSON) made with the
     * key whose X.509 form base64PublicKey holds. Empty input, a bad key or a bad signature give
     * false.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            LogUtil.w(TAG, "Purchase verification failed: missing data.")
            return false
        }
        return try {
            val key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(key)
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            LogUtil.w(TAG, "Purchase verification failed: $e")
            false
        }
    }
}
