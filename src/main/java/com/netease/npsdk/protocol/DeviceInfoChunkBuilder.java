/*
 * Serializes app and device attributes into a chunk under tag NPSdkProtocol.DEVICE_INFO, through
 * the PacketWriter from PacketWriterChunkBuilder. Each add method writes an SLEB128 tag, then a
 * length and a payload, and increments attrCount. endAddProperty reserves a 32-bit count slot and
 * writes the whole fixed attribute set. It then overwrites the slot with attrCount, so it must be
 * the last call on the chunk. Properties added before it are counted too, but they sit ahead of
 * the slot.
 */
package com.netease.npsdk.protocol;

import android.telephony.TelephonyManager;

import com.netease.npsdk.base.DeviceInfo;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.utils.AndroidUtils;
import com.netease.npsdk.utils.GetDeviceId;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.PacketWriter;
import com.netease.npsdk.utils.PacketWriterChunkBuilder;
import com.netease.npsdk.utils.ScaddrHelper;


public class DeviceInfoChunkBuilder extends PacketWriterChunkBuilder
{


    public static final int MAGIC = 303692378;


    /**
     * These tags are written as SLEB128 keys; values up to 63 take a single byte.
     */
    public static final int APP_ID = 1;
    public static final int CHANNEL_ID = 2;
    public static final int PACKAGE_NAME = 3;
    public static final int IMEI = 4;
    public static final int MAC = 5;
    public static final int MODEL = 6;
    public static final int SCREEN_WIDTH = 7;
    public static final int SCREEN_HEIGHT = 8;
    public static final int MEMORY = 9;
    public static final int MANUFACTURER = 10;
    public static final int ANDROID_VERSION = 11;

    public static final int SDK_ID = 12;

    /**
     * These are the SIM tags for the first slot. The second slot ORs in UI_SIM_CARD_2, so its IMSI
     * tag is 0x1000 | 0x0d = 0x100d, which encodes in two SLEB128 bytes.
     */
    public static final int UI_SIM_IMSI = 0x0d;
    public static final int UI_SIM_PLMN = 0x0e;
    public static final int UI_SIM_SCADDR = 0x0f;

    public static final int UI_SIM_CARD_2 = 0x1000;
    public static final int MAX_SIM_CARDS = 2;

    public static final int PLATFORM = 16;
    public static final int SDK_VERSION = 17;
    public static int LANG = 18;
    public static int DEVICE_ID = 19;

    private static final int TAG = NPSdkProtocol.DEVICE_INFO;
    /**
     * Counts every attribute written since construction; endAddProperty patches this value into
     * its reserved slot.
     */
    private int attrCount = 0;

    public DeviceInfoChunkBuilder()
    {
        super(TAG);
        attrCount = 0;
    }

    /**
     * A null array writes nothing and is not counted. The length field is in bytes, so three ints
     * give a length of 12.
     */
    public void addProperty(int tag, int[] value)
    {
        if (value != null)
        {
            ++attrCount;
            PacketWriter w = getPacketWriter();
            w.writeSLEB128(tag);
            w.writeU16((value.length * 4));
            for (int i = 0; i < value.length; ++i)
            {
                w.writeU32(value[i]);
            }
        }
    }

    public void addProperty(int tag, long[] value)
    {
        if (value != null)
        {
            ++attrCount;
            PacketWriter w = getPacketWriter();
            w.writeSLEB128(tag);
            w.writeU16((value.length * 8));
            for (int i = 0; i < value.length; ++i)
            {
                w.writeU64(value[i]);
            }
        }
    }

    /**
     * Unlike the array overloads, a null string is still written as an empty string and counted.
     * Its length prefix comes from the writer as ULEB128, not as the fixed U16 used elsewhere.
     */
    public void addProperty(int tag, String value)
    {
        ++attrCount;
        PacketWriter w = getPacketWriter();
        w.writeSLEB128(tag);

        if (null == value)
        {
            value = "";
        }
        
        w.writeUTF8WithULEB128Length(value);
    }

    /**
     * The fixed-width variants write an explicit U16 byte length of 1, 2, 4 or 8, followed by the
     * value.
     */
    public void addPropertyU8(int tag, int value)
    {
        ++attrCount;
        PacketWriter w = getPacketWriter();
        w.writeSLEB128(tag);
        w.writeU16(1);
        w.writeU8(value);
    }

    public void addPropertyU16(int tag, int value)
    {
        ++attrCount;
        PacketWriter w = getPacketWriter();
        w.writeSLEB128(tag);
        w.writeU16(2);
        w.writeU16(value);
    }

    public void addPropertyU32(int tag, int value)
    {
        ++attrCount;
        PacketWriter w = getPacketWriter();
        w.writeSLEB128(tag);
        w.writeU16(4);
        w.writeU32(value);
    }

    public void addPropertyU64(int tag, long value)
    {
        ++attrCount;
        PacketWriter w = getPacketWriter();
        w.writeSLEB128(tag);
        w.writeU16(8);
        w.writeU64(value);
    }

    public void endAddProperty()
    {
        PacketWriter w = getPacketWriter();
        // The position is captured before the placeholder, so writeI32At later overwrites exactly
        // those four bytes.
        int pos = w.getPos();
        // placeholder for the attribute count, patched at the end
        w.writeI32(0);

        addPropertyU64(APP_ID, IUtils.getMiddleAppid());
        addPropertyU64(CHANNEL_ID, IUtils.getMiddleChannelId());
        addProperty(PACKAGE_NAME, DeviceInfo.getPackageName());
        addProperty(IMEI, DeviceInfo.getIMEI());
        addProperty(MAC, DeviceInfo.getMacAddress());
        addProperty(MODEL, DeviceInfo.getModel());
        addPropertyU16(SCREEN_WIDTH, DeviceInfo.getScreenWidth());
        addPropertyU16(SCREEN_HEIGHT, DeviceInfo.getScreenHeight());
        addPropertyU64(MEMORY, DeviceInfo.getMemory());
        addProperty(MANUFACTURER, DeviceInfo.getManufacturer());
        // The Android version is sent as a decimal string, not as a number.
        addProperty(ANDROID_VERSION, String.valueOf(DeviceInfo.getAndroidVersion()));
        addProperty(SDK_ID, IUtils.getChannelId());
        addProperty(LANG, NPConst.LANG);

        for (int i = 0; i < MAX_SIM_CARDS; ++i)
        {
            // Slot 0 uses tag 0, so its base tags are unchanged; slot 1 ORs in 0x1000.
            int tag = (i > 0 ? UI_SIM_CARD_2 : 0);
            // Only slots whose SIM is ready are written, and each adds three attributes, so the
            // final count changes with SIM state.
            if (AndroidUtils.getSimState(i) == TelephonyManager.SIM_STATE_READY) {
                String strSCA = ScaddrHelper.getScaddr(AndroidUtils.getApplicationContext(), i);
                addProperty(tag | UI_SIM_IMSI, AndroidUtils.getIMSI(i));
                addProperty(tag | UI_SIM_PLMN, AndroidUtils.getPLMN(i));
                addProperty(tag | UI_SIM_SCADDR, strSCA);
            }
        }
        addPropertyU8(PLATFORM, 2);
        addProperty(SDK_VERSION, NPConst.NPSDK_VERSION);

        String deviceId = GetDeviceId.getDeviceId();
        LogHelper.log("DeviceInfoChunk DeviceId: " + deviceId);
        addProperty(DEVICE_ID, deviceId);

        // The final count includes the fixed attributes, the SIM entries and any property added
        // before this call.
        w.writeI32At(attrCount, pos);
    }
}
