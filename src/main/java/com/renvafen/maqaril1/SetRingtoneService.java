package com.renvafen.maqaril1;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 * A bundled asset is copied from assets/; any other track only from its file in the shared cache.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.renvafen.maqaril1.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.renvafen.maqaril1.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.renvafen.maqaril1.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String action = "com.renvafen.maqaril1.SetRingtoneService.ERROR";
        try {
            if ((item != null) && setSound(item, folder, type)) {
                action = "com.renvafen.maqaril1.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when a non-asset track has no cached file or the media store refuses the row.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        File source = null;
        String fileName;
        if (item.isLocalAsset()) {
            fileName = new File(item.url).getName();
        } else {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if ((cache == null) || !cache.isCached(item.url)) {
                return false;
            }
            source = new File(cache.getPath(item.url));
            if (!source.exists()) {
                return false;
            }
            fileName = source.getName();
        }

        File directory = Environment.getExternalStoragePublicDirectory(
                (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES);
        directory.mkdirs();
        File file = new File(directory, fileName);

        // The folder is joined like the activity does when it opens the asset.
        InputStream in = (source != null) ? new FileInputStream(source)
                : getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url);
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }

        String path = file.getAbsolutePath();
        int dot = fileName.lastIndexOf('.');
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // A row left from setting the same file before is replaced rather than duplicated.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
