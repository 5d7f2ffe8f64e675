/*
 * Reads one block of a file by position for chunked uploads. The block is read in one go through
 * RandomAccessFile, and the file is closed again in every case.
 */
package com.dalvodor.wjoklib.okhttp.upload;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 分块上传时读取文件的一块
 */
public class FileUtils {

    /**
     * 从offset起读最多blockSize个字节；最后一块只返回实际剩下的字节
     *
     * @return 读到的字节，出错或offset已在文件末尾之后时为null
     */
    public static byte[] getBlock(int offset, File file, int blockSize) {
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            // The block size is cut to what is left after offset. For example, with a 2500-byte
            // file and blockSize 1024, offset 2048 gives min(1024, 452) = 452 bytes, and offset
            // 3000 gives -500, so the method returns null.
            long length = Math.min(blockSize, accessFile.length() - offset);
            if (length < 0) {
                return null;
            }
            // An offset exactly at the end of the file gives a zero-length array rather than null.
            byte[] block = new byte[(int) length];
            accessFile.seek(offset);
            // readFully either fills the whole block or throws, so a short read returns null
            // through the catch below.
            accessFile.readFully(block);
            return block;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing happens in finally, so the file is released after success, an early return
            // or an exception.
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
