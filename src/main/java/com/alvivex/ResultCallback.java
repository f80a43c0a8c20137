/*
 * Hands a caller an int result code through its single method.
 */
package com.alvivex;

/**
 * 結果を呼び出し元のインターフェイス
 */
public interface ResultCallback {
    void onResult(int code);
}
