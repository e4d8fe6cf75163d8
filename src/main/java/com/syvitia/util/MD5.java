package com.syvitia.util;

import com.welnoria.fire.utils.CommonUtil;

import java.io.UnsupportedEncodingException;

/**
 * MD5 of a string (UTF-8), as 32 lowercase hex characters; a null string hashes as "".
 */
public class MD5 {

    public String getMD5ofStr(String text) {
        try {
            return CommonUtil.encryptMD5((text == null ? "" : text).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
