/*
 * Keeps a best time for each of 100 missions in one record of the RMS store "times", written as
 * 100 big-endian ints. load() must run before anything else, since it allocates times and opens
 * the store, creating an all-noTime record if none exists. A negative entry marks a mission while
 * its absolute value is the time. recordTime() keeps the lower time and keeps a mark once set, and
 * every change rewrites the whole record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MissionTimes {
    public static RecordStore store = null;
    public static int[] times;
    public static int slotCount = 100;
    public static int noTime = 0;
    
    private static int recordId = -1;
    private static byte[] buffer = new byte[MissionTimes.slotCount*4+8];
    
    /**
     * Uses the first record the enumeration yields, or -1 when the store is empty.
     */
    private static void findRecordId() throws Exception{
        try{
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()){
                recordId = recordEnum.nextRecordId();
            }
            else recordId = -1;
        }catch(Exception e){
            throw new Exception("Error finding record ID : "+e.toString());
        }
    }
    
    public static void load() throws Exception {
        times = new int[MissionTimes.slotCount];
        try{
            openStore();
            if (recordId < 0) clearTimes();
            else readRecord();
        }catch(Exception e){
            throw new Exception("Error initializing MissionTimeTracker:"+e.toString());
        }
    }
    
    private static void readRecord(){
        try{
            if(recordId < 0) return;
            store.getRecord(recordId, buffer, 0);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            for (int i=0;i<times.length;i++){
                times[i] = dis.readInt();
            }
            bais.close();
            dis.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public static int getTime(int index){
        return (Math.abs(times[index]));
    }
    
    public static boolean isMarked(int index){
        // Only values below -1 count as marked.
        if(times[index] < -1) return true;
        else return false;
    }
    
    public static boolean hasTime(int index){
        if(times[index] != MissionTimes.noTime) return true;
        return false;
    }
    
    private static void storeTime(int index, int timeVal, boolean marked){
        // The mark is kept: the new time is negated if the entry is already marked or the call
        // asks for a mark.
        if(isMarked(index) || marked) timeVal *= -1;
        times[index] = timeVal;
        try{
            writeRecord();
        }catch(Exception e){
            // A failed write is retried once; a second failure is dropped.
            try {writeRecord();}catch (Exception ex){}
        }
    }
    
    /**
     * Example: with 5000 stored unmarked, a marked call with 6000 only negates the entry to -5000
     * and writes it; a later unmarked 4200 is lower, so -4200 is stored.
     */
    public static void recordTime(int index, int timeVal, boolean marked){
        boolean forceWrite = false;
        if(marked){
            if (!isMarked(index)){
                times[index] = Math.abs(times[index])*-1;
                forceWrite = true;
            }
        }
        // noTime is 0, so any time replaces an empty entry.
        if(times[index] == MissionTimes.noTime || timeVal < Math.abs(times[index])){
            storeTime(index,timeVal,marked);
            forceWrite = false; // already written
        }
        if (forceWrite){
            try{
                writeRecord();
            }catch(Exception e){
                try {writeRecord();} catch (Exception ex){}
            }
        }
    }
    
    private static void writeRecord() throws Exception{
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int k=0;k<times.length;k++) dos.writeInt(times[k]);
            dos.flush();
            byte[] byteArray = baos.toByteArray();
            // The first write adds the record and keeps its id; later writes overwrite that
            // record.
            if(recordId < 0){
                recordId = store.addRecord(byteArray,0,byteArray.length);
            }else{
                store.setRecord(recordId, byteArray, 0, byteArray.length);
            }
            baos.close();
            dos.close();
        }catch(Exception e){
            e.printStackTrace();
            throw new Exception("Error saving mission times : "+e.toString());
        }
    }
    
    public static void clearTimes() throws Exception{
        for (int i=0;i<times.length;i++) times[i] = noTime;
        writeRecord();
    }
    
    /**
     * Needs times already allocated by load(); the store is deleted, reopened empty and filled
     * with noTime.
     */
    public static void resetStore() throws Exception {
        MissionTimes.closeStore();
        String err = "";
        try{
            RecordStore.deleteRecordStore("times");
        }catch(Exception e){
            err += "Error deleting recordStore : "+e.toString();
        }
        try{
            openStore();
            clearTimes();
        }catch(Exception e){
            throw new Exception("Error opening recordStore after deleting : "+e);
        }
    }
    
    private static void openStore() throws Exception {
        try{
            store = RecordStore.openRecordStore("times", true);
            findRecordId();
        }catch (Exception e){
            throw new Exception("Error opening recordStore: "+e.toString());
        }
    }
    
    private static void closeStore(){
        // Cleared so the next openStore() looks the record up again.
        recordId = -1;
        try{
            store.closeRecordStore();
        }catch(Exception e){
        }
    }
}
