/*
 * Reads named sections out of a packed library file whose path comes from ProramDataManager. The
 * file begins with a marker word at offset 0 and a file count at offset 12. From offset 0x10 a
 * directory of 16-byte entries follows, each holding a name offset, a name length, a data start
 * and a data size as little-endian 4-byte integers. OpenFileWithoutType searches the directory for
 * a name built from the section type and the chosen algorithm name, and FileGetData then reads
 * that span as text. Every low-level read opens a fresh stream on the file, so no stream is shared
 * between calls.
 */
package com.elsavik.taibian.managers;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetTpmsLib {
    private String sFilePathExceptName = "";

    private final static int VALID_FLAG_ADDR = 0;
    private final static int TOTAL_FILE_NUM_ADDR = 12;
    private final static int VALID_DATA_START_ADDR = 0x10;
    private final static int MAX_PATH = 256;

    /**
     * Section kinds; each maps to the directory prefix used when building the name to search for.
     */
    private enum EFILETYPE {
        FileLF,
        FileRFRec,
        FileRFSend,
        FileFirm,
    }

    /**
     * Algorithm names chosen per section; each is appended after its section's prefix to form the
     * entry name.
     */
    public static class SAlgNum {
        String AlgLF;
        String AlgRFRec;

        String AlgRFSend;

        String AlgSensorFirm;
    }

    public class SLibData {
        public String LFData;
        public String RFRecData;

        public String SensorFirmData;
    }

    /**
     * Where one entry's data lies: its byte offset from the start of the file and its length in
     * bytes. Both stay 0 when the entry is not found.
     */
    public  class  LibStruct{
        int StartAddress;
        int Size;
    }

    /**
     * Fills the LF and RF-receive data. A section that is not found yields a zero-size LibStruct,
     * which FileGetData turns into "".
     */
    public  SLibData GetTpmsLibData(SAlgNum AlgIndex)
    {
        String FileString;
        SLibData LibData = new SLibData();
        LibStruct LibFileObj;

        //获取LF数据
        LibFileObj = OpenFileWithoutType(sFilePathExceptName, AlgIndex, EFILETYPE.FileLF);
        FileString = FileGetData(sFilePathExceptName, LibFileObj);
        LibData.LFData = FileString;

        //获取RFRec数据
        LibFileObj = OpenFileWithoutType(sFilePathExceptName, AlgIndex, EFILETYPE.FileRFRec);
        FileString = FileGetData(sFilePathExceptName, LibFileObj);
        LibData.RFRecData = FileString;

        return LibData;
    }

    public  LibStruct OpenFileWithoutType(String filePath,
                                                SAlgNum FileSelectIndex, EFILETYPE FileType)
    {
        LibStruct LibFile = new LibStruct();

        int address;
        int Temp = 0;
        int NumberFlag = 0;
        int TotalFileNum = 0;
        String FileName = "";
        String FilePath = filePath;

        String sFileSelectIndex = "";

        LibFile.Size = 0;
        LibFile.StartAddress = 0;

        NumberFlag = LineToGetFile4BytesData(VALID_FLAG_ADDR, FilePath);
        // A missing or unreadable file reads as 0, so it fails this check and the zero-size result
        // is returned.
        if(NumberFlag !=0x5AB78987)	//如果内容有效标志位不对，则返回失败
        {
            return LibFile;
        }

        switch(FileType)
        {
            case FileLF:
                // Names use a backslash separator and are matched against stored names with their
                // extension removed, e.g. "LfSendCfg\X" matches a stored "LfSendCfg\X.bin".
                sFileSelectIndex = String.format("LfSendCfg\\%s", FileSelectIndex.AlgLF);
                break;

            case FileRFRec:
                sFileSelectIndex = String.format("RfRecCfg\\%s", FileSelectIndex.AlgRFRec);
                break;

            case FileRFSend:
                sFileSelectIndex = String.format("RfSendCfg\\%s", FileSelectIndex.AlgRFSend);
                break;

            case FileFirm:
                sFileSelectIndex = String.format("TpmsBin\\FXTH87\\%s", FileSelectIndex.AlgSensorFirm);
                break;

        }
        if(sFileSelectIndex.length() == 0)
        {
            return LibFile;
        }

        TotalFileNum = LineToGetFile4BytesData(TOTAL_FILE_NUM_ADDR, FilePath);
        // Temp is the byte offset within the directory, and each entry spans 0x10 bytes. With 3
        // files the loop covers 0x30 bytes, and the second entry starts at 0x10 + 0x10 = 0x20.
        for (Temp = 0; Temp < (TotalFileNum * 0x10);)
        {
            address = VALID_DATA_START_ADDR + Temp + 0x00;	//获取项目名称起始地址
            Temp += 0x04;
            address = LineToGetFile4BytesData(address, FilePath);

            // NumberFlag is reused here to hold the name length.
            NumberFlag = LineToGetFile4BytesData((VALID_DATA_START_ADDR + Temp), FilePath); //获取项目名称长度
            Temp += 0x04;
        FileName = fileToGetStr(address, FilePath, NumberFlag); //获取项目名称
        FileName = RemoveFilenameType(FileName);

        if (FileName.equals(sFileSelectIndex))	//如果文件名是选中文件名
        {
            address = VALID_DATA_START_ADDR + Temp + 0x00;	//获取文件起始地址
            Temp += 0x04;
            LibFile.StartAddress = LineToGetFile4BytesData(address, FilePath);

            LibFile.Size = LineToGetFile4BytesData((VALID_DATA_START_ADDR + Temp), FilePath); //获取文件长度
            Temp += 0x04;
            break;
        }
        else
        {
            // After the two 4-byte name fields, skipping 8 more bytes passes the unmatched entry's
            // start and size and lands on the next entry.
            Temp += 0x08;
        }
        }
        return LibFile;
    }


    /**
     * Reads four bytes at address as a little-endian integer, e.g. bytes 01 02 03 04 give
     * 0x04030201. Returns 0 when the file cannot be opened or an IOException occurs.
     */
    public int LineToGetFile4BytesData(int address, String filePath)
    {

        byte[] buff = new byte[4];
        int Result = 0;

        try {
            // getInputStream returns null when the file cannot be opened; the result is then 0.
            try (InputStream inputStream = getInputStream()) {
                if (inputStream == null) {
                    return Result;
                }
                inputStream.skip(address);
                inputStream.read(buff);

                int tmp;
                // Masking each shifted byte stops Java's sign extension of negative bytes from
                // filling the higher bits.
                tmp = buff[0] & 0xff;
                Result = Result | tmp;

                tmp = (buff[1] << 8) & 0xff00;
                Result = Result | tmp;

                tmp = (buff[2] << 16) & 0xff0000;
                Result = Result | tmp;

                tmp = (buff[3] << 24) & 0xff000000;
                Result = Result | tmp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Result;
    }

    /**
     * Reads Size bytes starting at StartAddress and decodes them with the platform default
     * charset; a Size of 0 gives "".
     */
    public String FileGetData(String FilePath, LibStruct FileInfo)
    {
        String FileString = "";
        byte[] buff = new byte[FileInfo.Size];

        try (InputStream inputStream = getInputStream()) {
            if (inputStream == null) {
                return FileString;
            }
            inputStream.skip(FileInfo.StartAddress);
            inputStream.read(buff);
            FileString = new String(buff);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return FileString;
    }

    /**
     * Cuts from the last dot onward, e.g. "a.b.c" becomes "a.b"; a name without a dot is returned
     * unchanged.
     */
    public String RemoveFilenameType(String str) //去掉的.后面的字符串
    {
        String result = str;
        int index = str.lastIndexOf('.');
        if (index != -1) {
            result = str.substring(0, index);
        }

        return result;
    }

    /**
     * Same read as FileGetData but with an explicit offset and length; used here for the names in
     * directory entries.
     */
    public String fileToGetStr(int address, String filePath, int length)
    {
        byte[] buff = new byte[length];
        String FileString = "";

        try (InputStream inputStream = getInputStream()) {
            if (inputStream == null) {
                return FileString;
            }
            inputStream.skip(address);
            inputStream.read(buff);
            FileString = new String(buff);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FileString;
    }

    /**
     * Returns null instead of throwing when the path is unavailable or the file cannot be opened;
     * callers treat that as an empty read.
     */
    @Nullable
    private InputStream getInputStream() {

        InputStream inputStream1 = null;
        try {
            String path = ProramDataManager.getInstance().getTpmsLibPath();
            File file = new File(path);
            inputStream1 = new FileInputStream(file);
        } catch (Exception e) {

            return null;
        }

        return inputStream1;
    }

    //复制 InputStream 到内存
    public  InputStream copyInputStream(InputStream inputStream) {
        // Copies the whole stream into memory in 1 KB chunks and returns a new stream over those
        // bytes. The source stream is not closed here, and null is returned on any exception.
        ByteArrayOutputStream baos = null;
        InputStream  inputStream2 = null;
        try {
            byte[] buffer = new byte[1024];
            baos = new ByteArrayOutputStream();
            int read = 0;
            // 等于-1的时候标识数据读取完毕
            while ((read = inputStream.read(buffer)) != -1) {
                // 边读边写
                baos.write(buffer, 0, read);
            }
            //刷新缓存写到outputStream中去
            baos.flush();
            //读取出来outputstream中的字节流转为inputstream
            inputStream2 = new ByteArrayInputStream(baos.toByteArray());
        } catch (Exception e) {
            return  null;
        }

        return inputStream2;
    }

}
