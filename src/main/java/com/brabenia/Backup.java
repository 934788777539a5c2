/*
 * Writes vehicles' timeline events from Realm into compressed backup files under the app's
 * external media folder, and reads such files back into Realm. For writing, each event becomes a
 * size-prefixed Avro record followed by its size-prefixed location blob in chunkStream. When the
 * next record would pass 10 MiB, or when all vehicles are done, flushChunks prepends a header and
 * writes one file per chunk. For reading, every file in the folder is walked, files whose header
 * user id differs from the current user are skipped, and records are decoded and stored when not
 * already covered. All state lives in static fields, so one backup or restore must finish before
 * another starts.
 */
package com.brabenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.brabenia.firebase.Crashlytics;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.schemas.EventTypes;
import com.brabenia.realm.schemas.TimelineEvents;
import com.brabenia.timeline.LocationHelper;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.TimelineEvent;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Backup {

    private static final int SHORT_LENGTH_BYTE_SIZE = 2;
    private static final int INT_LENGTH_BYTE_SIZE = 4;
    private static final int LONG_LENGTH_BYTE_SIZE = 8;
    private static final short BACK_UP_VERSION = 1;
    private static final AvroCodec avroCodec = new AvroCodec();
    private static final String BACKUP_FILE_PREFIX = "backup_";
    private static ByteArrayOutputStream chunkStream;
    private static String TAG = Backup.class.getCanonicalName();

    private static String BACKUP_FOLDER_PATH = "";
    /**
     * Computed once when the class loads, so the path uses the phone number returned at that
     * moment.
     */
    private static final String BACKUP_FOLDER_SUB_PATH = "Brabenia"
            + File.separator + Utils.getUserPhoneNumber() + File.separator;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes of uncompressed record data per chunk.
     */
    private static final long CHUNK_SIZE = 1024 * 1024 * 10; //10Mb

    /**
     * Each encoded location in a blob is preceded by one length byte.
     */
    private final static int BYTES_USED_FOR_LOCATION_LENGTH = 1;
    private static List<VehicleHeaderData> vehHeaderDataList = new ArrayList<>();
    /**
     * Smallest first-event fromTs over the vehicles written so far in this run; it forms the first
     * number of every file name.
     */
    private static long backupStart = 0;
    /**
     * Set each time a header is built and reused as the second number in that file's name.
     */
    private static long backProcessStartTS = 0;
    /**
     * Together with oldestTSForRestoringVid, this tracks the vehicle whose records are being
     * parsed and the oldest fromTs it had in Realm; both are -1 between chunks.
     */
    private static int restoringVid = -1;
    private static long oldestTSForRestoringVid = -1;
    /**
     * Holds the oldest stored fromTs per vehicle for one restore run, or -1 when the vehicle had
     * none. It is cleared at the start of readTimeline, so later files reuse the first lookup.
     */
    private static Map<Integer, Long> oldestTSPerVid = new HashMap<>();
    /**
     * Collects per-vehicle done timestamps during writeTimeline; they are applied only after the
     * last flush.
     */
    private static SharedPreferences.Editor bkpDoneEditor;

    private static String bkpFileName = "";
    /**
     * Share of the 100% progress given to each vehicle, computed by integer division: with three
     * vehicles each gets 33.
     */
    private static int perVehPercent = 100;
    private static int bkpPerDone = 0;
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");

    /**
     * Holds one JSON description per written file: the header fields plus "filePath" and "fileNm".
     */
    public static ArrayList<JSONObject> backupFileDetailsArr = new ArrayList<>();

    /**-----------------------------------------------------------------------------------------------
     Write mechanism

     File will have
     1> header
     {
     size-int
     version-short
     userId-int
     preparedOn-long
     deviceInfoSize-int
     deviceInfo-bytes
     vehicleCount-int
     vehicles[vid,sts,ets]
     }

     2> compressed chunk
     {
     size-int
     data-byte[] (list of event + locations)
     }

     event
     {
     size-int
     data-byte[]
     }
     locations
     {
     blobSize-int
     blob-bytes
     }

     blob
     {
     size-byte
     data-bytes
     }

     -----------------------------------------------------------------------------------------------*/


    public static class VehicleHeaderData {
        /**
         * Time range of one vehicle's records. On write this is the fromTs of its first event and
         * the toTs of the last one written; on restore it runs from the first event's fromTs to
         * the ts of the last location read.
         */
        public long sts = 0;
        public long ets = 0;
        public int vehId = 0;
    }

    /**
     * -----------------------------------------------------------------------------------------------
     * Write Mechanism Start
     */
    public interface BackupResult {
        /**
         * Receives the descriptions of every file written in the run.
         */
        void onBackUpComplete(ArrayList<JSONObject> fileArr) throws JSONException;

        /**
         * Called once per restored chunk with the vehicles found in it, in the order they
         * appeared.
         */
        void onRestoreComplete(List<VehicleHeaderData> vlist);
    }
    /**
     * Processes vehicles in list order, each adding its records to the shared chunk and advancing
     * progress by perVehPercent, then flushes what is left. The done timestamps are applied only
     * after the final flush succeeds, so if writing throws, the next backup starts from the same
     * points. The callback gets the file list before it is replaced by a fresh one for the next
     * run.
     */
    public static void writeTimeline(JSONArray vidList, Context context, BackupResult result) throws Exception {
        chunkStream = new ByteArrayOutputStream();
        vehHeaderDataList = new ArrayList<>();
        bkpDoneEditor = context.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE).edit();
        updateBackUpPath(context);

        perVehPercent = 100 / vidList.length();
        bkpPerDone = 0;
        backupStart = 0;

        for(int i =0;i<vidList.length();i++){
            writeTimelineWithVid(vidList.getInt(i), context);
            bkpPerDone = bkpPerDone+perVehPercent;
        }

        // Writes the last partial chunk; an empty chunk produces no file.
        flushChunks();
        bkpDoneEditor.apply();
        chunkStream.close();
        result.onBackUpComplete(backupFileDetailsArr);

        backProcessStartTS = 0;
        bkpFileName = "";
        backupFileDetailsArr = new ArrayList<>();
    }
    /**
     * Uses the first external media directory. The path ends with a separator, so file names can
     * be appended directly.
     */
    private static void updateBackUpPath(Context mContext) {
        File[] extDirs = mContext.getApplicationContext().getExternalMediaDirs();
        BACKUP_FOLDER_PATH = extDirs[0].getAbsolutePath() +
                File.separator + BACKUP_FOLDER_SUB_PATH;
    }
    public static void deleteBkpFile(String filePath){
        File fileWithinMyDir = new File(filePath);
        if(fileWithinMyDir.exists()) {
            fileWithinMyDir.delete();
        }
    }
    /**
     * Events are read in ascending fromTs order, so the header's sts is the earliest and ets
     * follows the last one written. Progress for event j of n is (j+1)/n of this vehicle's share
     * plus what earlier vehicles completed. With two vehicles at 50 each, event 5 of 10 of the
     * second vehicle reports 50 + 25 = 75.
     */
    private static void writeTimelineWithVid(int vid, Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
        // Only events starting after the last one of this vehicle's previous backup are written
        // (recorded below once they are all in the chunk, and saved after the final flush). A
        // value of 0 means all events.
        final long backupDoneTs = settings.getLong(vid + "_bkpDoneTs", 0);

        Helper.readTimelineEvents(vid, new Helper.timelineRealmQueryCb() {
            @Override
            public void onRealmQuery(RealmQuery<TimelineEvents> query) {
                query.greaterThan("fromTs", backupDoneTs);
                query.sort("fromTs", Sort.ASCENDING);
                RealmResults<TimelineEvents> events = query.findAll();
                // A vehicle with no new events gets no header entry.
                if (events.isEmpty()) return;

                long sts = events.get(0).getFromTs();
                if (backupStart == 0 || sts < backupStart) backupStart = sts;
                VehicleHeaderData header = new VehicleHeaderData();
                // The header is added before its events are written, so a flush triggered by one
                // of them lists this vehicle in that file's header.
                vehHeaderDataList.add(header);
                header.vehId = vid;
                header.sts = sts;
                int totalEvents = events.size();
                try {
                    for (int j = 0; j < events.size(); j++) {
                        TimelineEvents timelineEvent = events.get(j);
                        header.ets = timelineEvent.getToTs();
                        updateChunk(vid, timelineEvent);
                        JSONObject json = new JSONObject();
                        json.put("backupProgress",true);
                        int percent = (int)(((double)(j+1)/totalEvents)*perVehPercent)+bkpPerDone;
                        json.put("percent",percent);      
                        Utils.sendToJS("RESTORE_PROGRESS",json);
                    }
                    // Reached only if no event threw, so a partly written vehicle is retried from
                    // its previous point in the next backup.
                    bkpDoneEditor.putLong(vid + "_bkpDoneTs", events.get(totalEvents - 1).getFromTs());
                } catch (Exception e) {
                    Crashlytics.recordNativeException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the first type of the event is kept. A record is an int size, the Avro bytes, another
     * int size and the location blob, and a whole record always goes into one chunk. For example,
     * with 10,485,700 bytes buffered and a 100-byte record, 10,485,800 > 10,485,760, so the
     * current chunk is written out first and the record starts the next one.
     */
    private static void updateChunk(int vid, TimelineEvents timelineEvent) throws Exception {
        TimelineEvent event = new TimelineEvent();
        event.setT(timelineEvent.getTypeList().get(0).getTypeId());
        event.setApp(timelineEvent.isApp());
        event.setTs(timelineEvent.getFromTs());
        event.setLat(timelineEvent.getFirstLat());
        event.setLng(timelineEvent.getFirstLng());
        if (timelineEvent.getMeta() != null && timelineEvent.getMeta().length > 0)
            event.setMeta(ByteBuffer.wrap(timelineEvent.getMeta()));
        event.setVid(vid);
        byte[] eventBytes = avroCodec.Encode(event, AV.SCHEMA.A_REQ_TIMELINE_EVENT);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] encodedLocation : timelineEvent.getEncodedList()) {
            // write(int) keeps only the low eight bits of the length.
            outputStream.write((byte) encodedLocation.length);
            outputStream.write(encodedLocation);
        }

        byte[] locationBlob = outputStream.toByteArray();
        outputStream.close();
        byte[] eventSize = Utils.intToByteArray(eventBytes.length);
        byte[] locBlobSize = Utils.intToByteArray(locationBlob.length);

        //if chunk is full flush cache to chunk file
        int chunk_needed_size = eventSize.length + eventBytes.length + locBlobSize.length + locationBlob.length;

        if (chunkStream.size() + chunk_needed_size > CHUNK_SIZE) {
            flushChunks();
        }
        //fill data
        chunkStream.write(eventSize);
        chunkStream.write(eventBytes);

        chunkStream.write(locBlobSize);
        chunkStream.write(locationBlob);
    }

    private static void flushChunks() throws Exception {
        // Nothing buffered means no file and no entry in backupFileDetailsArr.
        if (chunkStream.size() == 0) return;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        JSONObject bkpHeaderJson = new JSONObject();
        // The header lists vehHeaderDataList as it is now. The list is emptied once the file is
        // written, so the next chunk's header starts fresh.
        byte[] backupHead = getBackupHeader(bkpHeaderJson);

        //compress chunk data
        byte[] compressedChunkData = compressBytes(chunkStream.toByteArray());
        byte[] compressedBackupSize = Utils.intToByteArray(compressedChunkData.length);
        //write
        outputStream.write(backupHead);
        outputStream.write(compressedBackupSize);
        outputStream.write(compressedChunkData);
        //write file
        String bkpFilePath = commitBackupToFile(outputStream.toByteArray());
        // Throwing here stops writeTimeline before the done timestamps are applied.
        if (bkpFilePath == null) throw new IOException("Backup file could not be written");
        vehHeaderDataList = new ArrayList<>();
        outputStream.close();

        chunkStream.reset();
        bkpHeaderJson.put("filePath",bkpFilePath);
        bkpHeaderJson.put("fileNm",bkpFileName);
        backupFileDetailsArr.add(bkpHeaderJson);
    }

    /**
     * Builds the header bytes and mirrors its fields into bkpHeaderJson. The leading int counts
     * the bytes after itself: 2 for version, 4 for user id, 8 for time, 4 for info size, the info,
     * 4 for vehicle count and 20 per vehicle. A 30-byte info with two vehicles gives 92. It also
     * stamps backProcessStartTS, which commitBackupToFile then uses in the name.
     */
    private static byte[] getBackupHeader(JSONObject bkpHeaderJson) throws Exception {
        ByteArrayOutputStream localStream = new ByteArrayOutputStream();
        byte[] version = Utils.shortToByteArray(BACK_UP_VERSION);
        byte[] userId = Utils.intToByteArray(Utils.getUserId());
        backProcessStartTS = System.currentTimeMillis();
        byte[] preparedOn = Utils.longToByteArray(backProcessStartTS);
        String deviceIno = "Android|"+Build.BRAND+"|"+Build.MODEL+"|"+Build.VERSION.RELEASE;
        byte[] deviceIno_bytes = deviceIno.getBytes();
        byte[] deviceIno_bytes_size = Utils.intToByteArray(deviceIno_bytes.length);

        ByteArrayOutputStream vehOutputStream = new ByteArrayOutputStream();
        bkpHeaderJson.put("ver", BACK_UP_VERSION).put("ts",backProcessStartTS).put("devInfo",deviceIno).put("vehCount",vehHeaderDataList.size());
        JSONArray vehDtlsArr = new JSONArray();
        for (VehicleHeaderData data : vehHeaderDataList) {
            vehOutputStream.write(Utils.intToByteArray(data.vehId));
            vehOutputStream.write(Utils.longToByteArray(data.sts));
            vehOutputStream.write(Utils.longToByteArray(data.ets));
            vehDtlsArr.put(new JSONObject("{}").put("id", data.vehId).put("sts", data.sts).put("ets", data.ets));
        }
        bkpHeaderJson.put("vehDtls",vehDtlsArr);
        byte[] vehData = vehOutputStream.toByteArray();
        byte[] vehCount = Utils.intToByteArray(vehHeaderDataList.size());
        localStream.write(Utils.intToByteArray(version.length + userId.length + preparedOn.length + deviceIno_bytes_size.length + deviceIno_bytes.length + vehCount.length + vehData.length));
        localStream.write(version);
        localStream.write(userId);
        localStream.write(preparedOn);
        localStream.write(deviceIno_bytes_size);
        localStream.write(deviceIno_bytes);
        localStream.write(vehCount);
        localStream.write(vehData);

        return localStream.toByteArray();
    }

    /**
     * Creates the folder if needed and appends to a file named "backup_" plus backupStart, an
     * underscore and backProcessStartTS. Returns the full path, or null after recording any
     * failure.
     */
    private static String commitBackupToFile(byte[] contents) {
        try {
            File bkpFileFolder = new File(BACKUP_FOLDER_PATH);
            if (!bkpFileFolder.exists()) {
                bkpFileFolder.mkdirs();
            }
            bkpFileName = BACKUP_FILE_PREFIX + backupStart + "_" + backProcessStartTS;
            String bkFileName = BACKUP_FOLDER_PATH + bkpFileName;
            OutputStream outputStream = new FileOutputStream(bkFileName, true);
            try {
                outputStream.write(contents);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return bkFileName;
        } catch (Exception e) {
            Crashlytics.recordNativeException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ********************************************************************************************
     * Read
     * *********************************************************************************************
     */
    public static void readTimeline(Context mContext, BackupResult resultCB) {
        // Each file is read whole into memory and parsed as one header followed by one compressed
        // chunk, the layout flushChunks writes. A failure in one file is recorded and the loop
        // moves on to the next. Progress covers the upper half: after file i of n it reports
        // floor((i+n+1)/(2n)·100), so four files give 62, 75, 87, then 100.
        try {
            updateBackUpPath(mContext);
            // Clearing here makes each run look up every vehicle's oldest stored event afresh.
            oldestTSPerVid.clear();
            File bkpFileDirectory = new File(BACKUP_FOLDER_PATH);
            File[] allBkpFiles = bkpFileDirectory.listFiles();

            double totalFiles = allBkpFiles.length;
            for (int i = 0; i < totalFiles; i++) {
                File bkFile = allBkpFiles[i];
                String name = bkFile.getName();
                try {
                    byte[] fileSourceBytes = getBytesFromFile(bkFile);

                    //read file contents
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(fileSourceBytes);
                    //header; data is parsed only if the header belongs to the current user
                    if (parseBackupHeader(inputStream)) {
                        //data
                        parseBackupData(inputStream, resultCB);
                    }
                } catch (Exception e) {
                    Crashlytics.recordNativeException(e);
                    e.printStackTrace();
                }
                //update progress
                double percent = ((i+totalFiles + 1) / (totalFiles * 2)) * 100;
                try {
                    Utils.sendToJS("RESTORE_PROGRESS",new JSONObject().put("percent",Math.floor(percent)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Crashlytics.recordNativeException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the size-prefixed header into its own buffer, so the outer stream ends up at the chunk
     * size however much of the header is decoded. Only the user id decides the result, and false
     * skips the file. The device info gets its own length check; the per-vehicle entries are not
     * parsed.
     */
    private static boolean parseBackupHeader(ByteArrayInputStream inputStream) throws IOException {
        //backup size
        byte[] intSizeBuffer = new byte[INT_LENGTH_BYTE_SIZE];
        int chunkSize = 0;
        if (inputStream.read(intSizeBuffer) != -1)
            chunkSize = Utils.byteArrayToIntLE(intSizeBuffer, 0);
        // Rejects a negative size, or one longer than the bytes left, before the buffer is
        // allocated.
        checkLength(chunkSize, inputStream);
        //backup header content
        byte[] headerContent = new byte[chunkSize];
        inputStream.read(headerContent);
        //read header content
        ByteArrayInputStream headerInputStream = new ByteArrayInputStream(headerContent);
        byte[] shortBuffer = new byte[SHORT_LENGTH_BYTE_SIZE];
        short version = 0;
        if (headerInputStream.read(shortBuffer) != -1)
            version = Utils.byteArrayToShortLE(shortBuffer);
        //User
        byte[] userIdBuff = new byte[INT_LENGTH_BYTE_SIZE];
        int userId = 0;
        if (headerInputStream.read(userIdBuff) != -1)
            userId = Utils.byteArrayToIntLE(userIdBuff, 0);
        if (userId != Utils.getUserId()) {
            return false;
        }
        //User end
        //Prepared on
        byte[] longBuffer = new byte[LONG_LENGTH_BYTE_SIZE];
        long preparedOn = 0;
        preparedOn = System.currentTimeMillis();
        if (headerInputStream.read(longBuffer) != -1)
            preparedOn = Utils.byteArrayToLongLE(longBuffer);
        //Date end
        //device info
        byte[] infoSizeBuffer = new byte[INT_LENGTH_BYTE_SIZE];
        int infoSize = 0;
        if (headerInputStream.read(infoSizeBuffer) != -1)
            infoSize = Utils.byteArrayToIntLE(infoSizeBuffer, 0);
        checkLength(infoSize, headerInputStream);

        byte info[] = new byte[infoSize];
        String deviceInfo = null;
        if (headerInputStream.read(info) != -1)
            deviceInfo = new String(info);
        //end

        //vehicles
        byte[] vehCountBuff = new byte[INT_LENGTH_BYTE_SIZE];
        int vehCount = 0;
        if (headerInputStream.read(vehCountBuff) != -1)
            vehCount = Utils.byteArrayToIntLE(vehCountBuff, 0);
        //vehicle end
        headerInputStream.close();
        return true;
    }

    /**
     * Decompresses the chunk and reads records until none remain. A header entry opens when the
     * vehicle id changes, with sts from that event's fromTs and ets from the ts of the last
     * location read. It closes when the next vehicle starts or the chunk ends. Each event goes to
     * commitBackupToDb, which decides whether to store it.
     */
    private static void parseBackupData(ByteArrayInputStream inputStream, BackupResult restoreResultCb) throws Exception {
        restoringVid = -1;
        oldestTSForRestoringVid = -1;
        byte[] intSizeBuffer = new byte[INT_LENGTH_BYTE_SIZE];
        int dataSize = 0;
        if (inputStream.read(intSizeBuffer) != -1)
            dataSize = Utils.byteArrayToIntLE(intSizeBuffer, 0);
        checkLength(dataSize, inputStream);
        //backup chunk content
        byte[] chunkDataContent = new byte[dataSize];
        // An exhausted stream at this point ends the file without calling the callback.
        if (inputStream.read(chunkDataContent) == -1) return;
        chunkDataContent = decompressBytes(chunkDataContent);
        ByteArrayInputStream chunkInputStream = new ByteArrayInputStream(chunkDataContent);
        AvroCodec.DecodeResult decodeResult = new AvroCodec.DecodeResult();
        VehicleHeaderData headerData = new VehicleHeaderData();
        List<VehicleHeaderData> headerDataArrayList = new ArrayList<>();
        while (chunkInputStream.available() > 0) {
            byte[] eventSizeBuff = new byte[INT_LENGTH_BYTE_SIZE];
            int eventSize = 0;
            if (chunkInputStream.read(eventSizeBuff) != -1)
                eventSize = Utils.byteArrayToIntLE(eventSizeBuff, 0);
            checkLength(eventSize, chunkInputStream);

            byte[] eventBytes = new byte[eventSize];
            chunkInputStream.read(eventBytes);

            avroCodec.Decode(eventBytes, decodeResult);
            TimelineEvent timeEventAvro = (TimelineEvent) decodeResult.obj;
            TimelineEventsModel timeEvent = new TimelineEventsModel(timeEventAvro);

            //VID check and add to list
            if (timeEvent.vid != restoringVid) {
                // On a new vehicle id, the previous vehicle's header is closed off and the oldest
                // event stored for the new vehicle before this restore run is looked up.
                // restoringVid is -1 only before the first record of a chunk.
                if (restoringVid != -1) {
                    headerDataArrayList.add(headerData);
                }
                headerData = new VehicleHeaderData();
                headerData.sts = timeEvent.fromTs;
                headerData.vehId = timeEvent.vid;

                restoringVid = timeEvent.vid;
                Long cachedOldestTS = oldestTSPerVid.get(timeEvent.vid);
                oldestTSForRestoringVid = cachedOldestTS != null ? cachedOldestTS : -1;

                // The cached value is whatever the callback set before readTimelineEvents
                // returned. -1 is cached when the vehicle had no events, and commitBackupToDb
                // treats that as nothing stored.
                if (cachedOldestTS == null) {
                    Helper.readTimelineEvents(timeEvent.vid, new Helper.timelineRealmQueryCb() {
                        @Override
                        public void onRealmQuery(RealmQuery<TimelineEvents> query) {
                            TimelineEvents firstEvent = query.sort("fromTs", Sort.ASCENDING).findFirst();
                            if (firstEvent != null) {
                                oldestTSForRestoringVid = firstEvent.getFromTs();
                            }
                        }
                    });
                    oldestTSPerVid.put(timeEvent.vid, oldestTSForRestoringVid);
                }
            }

            byte[] locationBlobSize = new byte[INT_LENGTH_BYTE_SIZE];
            int blobSize = 0;
            if (chunkInputStream.read(locationBlobSize) != -1)
                blobSize = Utils.byteArrayToIntLE(locationBlobSize, 0);
            checkLength(blobSize, chunkInputStream);

            byte[] locationBlob = new byte[blobSize];
            chunkInputStream.read(locationBlob);

            //separate locations
            ByteArrayInputStream locationInputStream = new ByteArrayInputStream(locationBlob);
            List<LocationHelper.LocationContainer> locations = new ArrayList<>();
            // The blob is a run of single-byte lengths, each followed by that many bytes of one
            // encoded location.
            while (locationInputStream.available() > 0) {
                byte[] locSizeByte = new byte[BYTES_USED_FOR_LOCATION_LENGTH];
                int locationSize = 65;
                if (locationInputStream.read(locSizeByte) != -1)
                    locationSize = Utils.byteToIntLE(locSizeByte[0]);

                byte[] locationBytes = new byte[locationSize];
                locationInputStream.read(locationBytes);

                LocationHelper.LocationContainer container = new LocationHelper.LocationContainer(locationBytes);
                locations.add(container);
                headerData.ets = container.loc_event.getTs();
            }
            //write to DB
            commitBackupToDb(timeEvent, locations);
        }

        // Closes the last vehicle's entry, so the callback always gets at least one entry per
        // decoded chunk.
        headerDataArrayList.add(headerData);
        restoringVid = -1;
        oldestTSForRestoringVid = -1;
        restoreResultCb.onRestoreComplete(headerDataArrayList);
    }

    /**
     * The IOException is caught per file in readTimeline, so a corrupt length skips only that
     * file.
     */
    private static void checkLength(int length, ByteArrayInputStream stream) throws IOException {
        if (length < 0 || length > stream.available()) {
            throw new IOException("Invalid length in backup file: " + length);
        }
    }

    private static void commitBackupToDb(TimelineEventsModel timeEvent, List<LocationHelper.LocationContainer> locations) {
        // An event is written only when it is older than anything stored for the vehicle before
        // this restore run, or when the vehicle had nothing stored, so restored data does not
        // overlap existing timeline. An event already restored from another file is not written
        // again.
        if (oldestTSForRestoringVid <= 0 || oldestTSForRestoringVid > timeEvent.fromTs) {
            // A one-element array lets the callback set a result read after the call; it holds
            // whatever was set when readTimelineEvents returned.
            final boolean[] restored = {false};
            Helper.readTimelineEvents(timeEvent.vid, new Helper.timelineRealmQueryCb() {
                @Override
                public void onRealmQuery(RealmQuery<TimelineEvents> query) {
                    restored[0] = query.equalTo("fromTs", timeEvent.fromTs).findFirst() != null;
                }
            });
            if (restored[0]) return;
            LocationHelper.fillSlot(timeEvent, null, locations);
            Helper.writeTimelineEvent(timeEvent.vid, timeEvent);
        }
    }

    /**
     * Sizes the buffer from file.length() and reads it fully; readFully throws EOFException if
     * fewer bytes are available.
     */
    private static byte[] getBytesFromFile(File file) throws IOException {
        byte[] bytesArray = new byte[(int) file.length()];
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        dis.readFully(bytesArray);
        dis.close();
        bis.close();
        fis.close();
        return bytesArray;
    }

    /**
     * Produces zlib-wrapped output (nowrap false) at best compression; decompressBytes uses
     * Inflater(false), so both sides must keep the same wrapping. Calling finish before the loop
     * marks the input complete, so deflate runs until the stream end is written.
     */
    private static byte[] compressBytes(byte[] input) throws IOException {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
        deflater.setStrategy(Deflater.FILTERED);
        deflater.setInput(input);

        //blob stream
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);

        deflater.finish();
        byte[] buffer = new byte[1024];
        try {
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                outputStream.write(buffer, 0, count);
            }
        } finally {
            deflater.end();
        }
        outputStream.close();

        return outputStream.toByteArray();

    }

    /**
     * Inflates until the stream end. When inflate yields nothing and wants more input or a
     * dictionary, the loop could not progress, so it throws instead, and readTimeline then skips
     * that file.
     */
    private static byte[] decompressBytes(byte[] input) throws IOException, DataFormatException {
        Inflater decompresser = new Inflater(false);
        decompresser.setInput(input);

        ByteArrayOutputStream o = new ByteArrayOutputStream(input.length);
        byte[] buf = new byte[1024];
        try {
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buf);
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("Incomplete compressed backup data");
                }
                o.write(buf, 0, count);
            }
        } finally {
            decompresser.end();
        }
        o.close();
        return o.toByteArray();
    }

    /**
     * Refreshes the path from the context before returning it, so it is set even if no backup or
     * restore has run yet.
     */
    public static String getBackUpDirectoryPath(Context mContext){
        updateBackUpPath(mContext);
        return BACKUP_FOLDER_PATH;
    }
}
