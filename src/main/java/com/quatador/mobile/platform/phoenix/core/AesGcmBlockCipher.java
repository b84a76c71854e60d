/*
 * Runs AES in GCM mode behind the DefaultBufferedBlockCipher interface by forwarding init,
 * processBytes, getOutputSize and doFinal to a private GCMBlockCipher. The usual order applies:
 * init first, then any number of processBytes calls, then doFinal.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;

class AesGcmBlockCipher extends DefaultBufferedBlockCipher {
    private GCMBlockCipher gcmCipher;

    public AesGcmBlockCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        super();
        this.gcmCipher = new GCMBlockCipher(new AESEngine());
    }

    @Override
    public int doFinal(byte[] out, int outOff) throws InvalidCipherTextException {
        return gcmCipher.doFinal(out, outOff);
    }

    @Override
    public int getOutputSize(int len) {
        return gcmCipher.getOutputSize(len);
    }

    @Override
    public void init(boolean forEncryption, CipherParameters param) {
        gcmCipher.init(forEncryption, param);
    }

    @Override
    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        return gcmCipher.processBytes(in, inOff, len, out, outOff);
    }
}
