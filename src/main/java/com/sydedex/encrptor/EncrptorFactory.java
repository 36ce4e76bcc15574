/*
 * Turns a latitude or longitude into an obscured string and back, using one of 256 thirteen-byte
 * keys loaded from the classpath resource /encrptor.dat when the shared instance is built.
 * Encoding shifts each byte of the number's text by key offsets plus a constant chosen by the
 * key's first byte. It then appends four characters that carry the key index, two bits each.
 * Decoding reads that index back and reverses the shift, and produceKeyFile writes key files in
 * the layout the loader reads.
 */
package com.sydedex.encrptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class EncrptorFactory {
    /**
     * Built lazily by getInstance, but the public constructor can still create separate instances,
     * each loading its own copy of the keys.
     */
    private static EncrptorFactory instance = null;
    /**
     * Key indices 0..255 fit the eight bits that getVernumString spreads over four characters.
     */
    static int KEYCOUNT = 256;//密钥个数；

    /**
     * 通过单例模式获得加密方法接口
     * @return EncrptorFactory
     */
    public synchronized static EncrptorFactory getInstance() {
        if (instance == null) {
            instance = new EncrptorFactory();
        }
        return instance;
    }

    /**
     * 构造函数
     */
    public EncrptorFactory() {
        try {
            // Instance field initializers run before this body, so keys, declared further down,
            // already exists here.
            initEncrptorKey();
        }
        catch (Exception ex) {
            // Wrapping lets a load failure, such as a missing resource or a short file, escape the
            // constructor and getInstance, which declare no checked exception.
            throw new RuntimeException(ex);
        }

    }

    //keys 为静态加密比特数组
    private Vector keys = new Vector();


    /**
     * 获得当前可用的版本号
     * @return int
     */
    public int getRandomKeyVersion() {
        // Math.random is below 1, so the result is 0..255, a valid index into keys.
        return (int) (Math.random() * KEYCOUNT);
    }

    //偏移偏移字节长度默认取13位 置位字节 1 + 偏移 12=13
    static int maskKeyLength = 13;

    /**
     * 重新载入新的密钥文件到后台
     */
    public void reloadEncrpterKeys() throws Exception {
        // Clearing first is needed because initEncrptorKey appends; if the reload throws, keys is
        // left empty or partly filled.
        keys.removeAllElements();
        initEncrptorKey();
    }

    /**
     * 生成密钥文件
     */
    public static void produceKeyFile(OutputStream out) throws Exception {

        // Writes 256 records of 13 bytes (3328 bytes) in the order initEncrptorKey reads them; the
        // stream is flushed but left open for the caller.
        for (int i = 0; i < KEYCOUNT; i++) {
            byte[] b = new byte[maskKeyLength];
            //密钥置位；
            b[0] = (byte) (Math.random() * 2);
            //密钥偏移字节；
            for (int j = 1; j < maskKeyLength; j++) {
                // Offsets are 0..9, so a shifted digit or dot reaches at most 57+9+53 = 119 and
                // stays below 128.
                b[j] = (byte) (Math.random() * 10);
            }
            out.write(b);
        }
        out.flush();
    }

    /**
     * 从文件载入密钥到内存中
     * @throws Exception
     */
    void initEncrptorKey() throws Exception {
        //		/encrptor.dat 为密钥文件相对根目录
        InputStream fin = this.getClass().getResourceAsStream("/encrptor.dat");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int temp = -1;
        try {
            // getResourceAsStream gives null when the resource is absent, so a missing file fails
            // here.
            while ( (temp = fin.read()) != -1) {
                bout.write(temp);
            }
        }
        finally {
            fin.close();
        }
        byte[] tempKeyBytes = bout.toByteArray();
        // Record i starts at byte i*13; a file shorter than 3328 bytes makes the copy throw, and
        // any bytes beyond that are ignored.
        for (int i = 0; i < KEYCOUNT; i++) {
            byte[] b = new byte[maskKeyLength];
            b[0] = tempKeyBytes[i * maskKeyLength];
            System.arraycopy(tempKeyBytes, i * maskKeyLength + 1, b, 1,
                             maskKeyLength - 1);
            keys.addElement(b);
        }
        bout.close();
        System.out.println("COORDENCYTOR LOAD STATIC  " + KEYCOUNT + " KEYS!");
    }

    /**
     * 根据一个经纬度值获得加密字符串,如经度
     * @param coordDouble double
     * @return String
     * @throws Exception
     */
    public String getStrFormCoordinate(double coordDouble , int keyVersion) throws Exception {
        byte[] byteKey = (byte[]) keys.get(keyVersion);
        String coordStr = "" + coordDouble;
        byte[] originBytes = coordStr.getBytes();
        // Selector 0 adds 23 and selector 1 adds 53; any other value falls through with no extra
        // shift.
        int plusNum = byteKey[0];
        int plusCount = 0;
        switch (plusNum) {
            case 0:
                plusCount = 23;
                break;
            case 1:
                plusCount = 53;
                break;
        }
        for (int i = 0; i < originBytes.length; i++) {
            // Offsets cycle through key indices 1..12, skipping the selector. Example: "1.5" is
            // bytes 49,46,53; with selector 0 and offsets 3,7,2 it becomes 75,76,78, which is
            // "KLN".
            originBytes[i] += byteKey[i % (byteKey.length - 1) + 1] + plusCount;
        }
        String newCoordStr = new String(originBytes);
        // The suffix lets getCoordinate find the key without the caller passing the version.
        newCoordStr = newCoordStr + getVernumString(keyVersion);
        return newCoordStr;

    }

    /**
     * 返回一个当前密钥版本号的描述字节数组
     * @param keyVersion
     * @return
     */
    public byte[] getKeys(int keyVersion) {
        return (byte[]) keys.get(keyVersion);
    }
    /**
     * 获得该版本密钥描述数字
     * @param coordString
     * @return
     */
    public int getKeyNum(String coordString) {
        //密钥字节为最后4位
        String s = coordString.substring(coordString.length() - 4,
                                        coordString.length());
        // The string needs at least four characters; suffix characters from getVernumString are
        // ASCII, so b holds four bytes.
        byte[] b = s.getBytes();

        int verNum = 0;

        // Reassembles the bits split by getVernumString. Example: suffix bytes 72,69,79,74 give 0
        // | 1<<2 | 3<<4 | 2<<6 = 180.
        verNum |= (b[0] & 0x3);
        verNum |= ( (b[1] & 0x3) << 2);
        verNum |= ( (b[2] & 0x3) << 4);
        verNum |= ( (b[3] & 0x3) << 6);
        return verNum;
    }

    /**
     * 根据一个加密的字符串返回地图需要用的经纬度
     * @param encrptValue String
     * @return double
     */
    public double getCoordinate(String encrptValue) {
        int keyVersion = getKeyNum(encrptValue);
        byte[] keyBytes = (byte[]) keys.get(keyVersion);
        String str = encrptValue.substring(0, encrptValue.length() - 4);

        int plusNum = keyBytes[0];
        int plusCount = 0;
        switch (plusNum) {
            case 0:
                plusCount = 23;
                break;
            case 1:
                plusCount = 53;
                break;
        }
        byte[] encrptBytes = str.getBytes();
        for (int i = 0; i < encrptBytes.length; i++) {
            // Undoes both additions made by getStrFormCoordinate, using the same selector and
            // cycling offsets; byte arithmetic wraps, so the order of the subtractions does not
            // matter.
            encrptBytes[i] -= plusCount;
            encrptBytes[i] -= keyBytes[i % (keyBytes.length - 1) + 1];
        }
        str = new String(encrptBytes);
        // Text that does not decode to a number makes parseDouble throw NumberFormatException.
        return Double.parseDouble(str);
    }

    /**
     * 返回当前版本号的描述字符串
     * @param keyVersion
     * @return
     */
    public String getVernumString(int keyVersion) {
        int[] b = new int[4];
        for (int i = 0; i < b.length; i++) {
            //产生随机整数
            b[i] = (int) (Math.random() * 10);
            //增加基数70
            b[i] += 70;
            //清空低两位
            b[i] >>= 2;
            // A random 0..9 plus 70 gives 70..79; clearing the low bits leaves 68, 72 or 76, which
            // are D, H or L, before the version bits are added.
            b[i] <<= 2;
        }
        //维护低两位作为暗文密钥版本号 0 ~ 3

        b[0] |= (keyVersion & 0x3);
        // Each character takes two bits of keyVersion, so only the low eight bits survive, enough
        // for 256 keys.
        b[1] |= ( (keyVersion & 0xc) >> 2);
        b[2] |= ( (keyVersion & 0x30) >> 4);
        b[3] |= ( (keyVersion & 0xC0) >> 6);
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) b[i];
        }
        // The random upper bits make the same version yield differing suffixes, all within ASCII
        // 68..79.
        return new String(bytes);
    }
}
