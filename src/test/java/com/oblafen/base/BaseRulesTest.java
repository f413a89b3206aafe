package com.oblafen.base;

import com.oblafen.base.type.VersionType;
import com.oblafen.base.utils.PhoneFormatCheckUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BaseRulesTest {

    @Test
    public void phoneNumberMustBeElevenDigitsOfAMobileRange() {
        assertTrue(PhoneFormatCheckUtils.isPhoneLegal("13800138000"));
        assertTrue(PhoneFormatCheckUtils.isPhoneLegal("19912345678"));
        assertFalse(PhoneFormatCheckUtils.isPhoneLegal("12345678901"));
        assertFalse(PhoneFormatCheckUtils.isPhoneLegal("1380013800"));
        assertFalse(PhoneFormatCheckUtils.isPhoneLegal("138001380001"));
        assertFalse(PhoneFormatCheckUtils.isPhoneLegal("1380013800a"));
        assertFalse(PhoneFormatCheckUtils.isPhoneLegal(""));
    }

    @Test
    public void storedVersionTypeParsesByNameAndFallsBackToRelease() {
        assertEquals(VersionType.Debug, VersionType.fromValue("Debug"));
        assertEquals(VersionType.Preview, VersionType.fromValue(VersionType.Preview.name()));
        assertEquals(VersionType.Release, VersionType.fromValue(""));
        assertEquals(VersionType.Release, VersionType.fromValue("debug"));
        assertEquals("Debug", VersionType.toVersionName(VersionType.Debug));
    }
}
