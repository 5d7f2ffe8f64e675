/*
 * Uploads a file to a remote file service in 1 MiB slices, one multipart POST per slice, and hands
 * the resulting NoteModel to an OnReturn callback. uploadFile works out the slice count and starts
 * uplade at slice 0 with a fresh random session id. Each successful response triggers the next
 * slice, so slices go strictly one after another. The callback must be set before uploading,
 * through the two-argument uploadFile or the public field, because error, cancellation and final
 * success all call it.
 */
package com.brabefen.interactiveclassroom_android.utils;

import android.app.Activity;

import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.NoteModel;
import com.dalvodor.wjoklib.okhttp.upload.FileUtils;

import java.io.File;
import java.util.UUID;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 文件分片上传
 */
public class ChunkUpLoadUtil {
    private Activity mActivity;

    //每一切片大小
    private int blockLength = 1024*1024;
    //当前切片位置
    private int chunk = 0;
    //切片总片
    private int chuncks = 0;

    private NoteModel noteModel;

    public OnReturn onReturn;

    private IConfig config;

    public ChunkUpLoadUtil(Activity mActivity){
        this.mActivity = mActivity;
        config = ((CustomApplication) mActivity.getApplication()).getPreferenceConfig();
    }

    public void uploadFile(File file){
        chunk = 0;
        chuncks = 0;
        // Rounds up. A 2,621,440-byte file gives 2 full slices plus a 524,288-byte remainder, so 3
        // slices, numbered 0 to 2.
        if(file.length() % blockLength == 0){
            chuncks = (int)file.length()/blockLength;
        }else{
            chuncks = (int)file.length()/blockLength + 1;
        }

        uplade(chuncks, chunk, file, String.valueOf(UUID.randomUUID()));
    }

    public void uplade(final int chuncks, final int chunk, final File file, final String id){
        // Slice n is read from byte offset blockLength*n, for example 2,097,152 for slice 2.
        byte[] mBlock = FileUtils.getBlock(blockLength * chunk, file, blockLength);
        MyRequestParams myRequestParams = new MyRequestParams(mActivity);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://cloud.example/gateway/filesystem/api/upload/chunkupload");
        // Every slice of one file carries the same session id, together with the total slice count
        // and this slice's index.
        params.addBodyParameter("sessionId",id);
        params.addBodyParameter("userId",config.getString(Constants.USER_Id,""));
        params.addBodyParameter("chunks",chuncks+"");
        params.addBodyParameter("chunk",chunk+"");
        params.setMultipart(true);
        params.addBodyParameter("file",mBlock,"multipart/form-data",file.getName());
        x.http().post(params, new Callback.CommonCallback<BaseModel<NoteModel>>() {

            @Override
            public void onSuccess(BaseModel<NoteModel> result) {
                int nextChunk = chunk;
                nextChunk++;
                // Only the reply to the last slice is handed back; earlier replies just start the
                // next upload.
                if (nextChunk < chuncks) {
                    uplade(chuncks, nextChunk, file, id);
                } else {
                    if (result != null) {
                        noteModel = result.data;
                        onReturn.onReturn(noteModel);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failure or cancellation at any slice stops the chain and reports null, so
                // callers must handle a null NoteModel.
                noteModel = null;
                onReturn.onReturn(noteModel);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                noteModel = null;
                onReturn.onReturn(noteModel);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void uploadFile(OnReturn onReturn, File file){
        this.onReturn = onReturn;
        uploadFile(file);
    }

    public interface  OnReturn{
        void onReturn(NoteModel noteModel);
    }
}
