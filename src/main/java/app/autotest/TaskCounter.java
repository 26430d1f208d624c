/*
 * Keeps per-task counts of attempts, successes and failures in app preferences, keyed by task id,
 * along with each task's type code. The ids seen are stored as one pipe-joined string under
 * keyName, so clear can find and remove every per-task key. Values are read through AppPrefs and
 * written through the PrefsEditor, and each batch is committed with applyChanges.
 */
package app.autotest;

import java.util.ArrayList;
import java.util.List;

import app.core.CoreMediator;
import app.prefs.AppPrefs;
import app.prefs.PrefsEditor;

/** Counts task attempts, successes and failures. */
public class TaskCounter {

    public static enum Outcome {ATTEMPT,SUCCESS,FAIL}

    private String keyName = "KEY_CNT_KEYSET";
    private String typePrefix = "CNT_TYPE_";

    private String successPrefix = "CNT_SUCCESS_";

    private String attemptPrefix = "CNT_ATTEMPT_";


    private String failPrefix = "CNT_FAIL_";


    private PrefsEditor store = new PrefsEditor();

    /**
     * Decodes the stored id list: "12|34" gives [12, 34], "12" gives [12], and an empty string
     * gives an empty list. A malformed entry is logged and skipped, so it does not drop the
     * remaining ids.
     */
    private List<Long> loadIds(){
        String encodedValue = AppPrefs.getString2(keyName, "");

        List<Long> taskIDsList = new ArrayList<>();
        if(encodedValue.length()>0){
            if(encodedValue.contains("|")){
                String[] stringIDs = encodedValue.split("\\|");
                for(String id:stringIDs){
                    try{
                       Long taskID = Long.valueOf(id);
                       taskIDsList.add(taskID);
                    }catch(NumberFormatException e){
                        CoreMediator.logException(e);
                    }
                }
            }else{
                try{
                   Long taskID = Long.valueOf(encodedValue);
                   taskIDsList.add(taskID);
                }catch(NumberFormatException e){
                    CoreMediator.logException(e);
                }
            }
        }
        return taskIDsList;
    }
    TaskCounter(){
    }

    /**
     * Stores the task type and increments the counter of the given outcome.
     */
    void recordOutcome(AutoTask task, Outcome outcome){
        // A null task is ignored and nothing is written.
        if(task==null)
            return;
        // The id is registered first, so the counters written below can later be found and removed
        // by clear.
        addId(task.taskId);
        String taskID = String.valueOf(task.taskId);
        store.putInt(typePrefix+taskID,task.getType().getCode());
        if(outcome==Outcome.SUCCESS){
            // Read-then-increment: a stored value of 2 is written back as 3, and a missing key
            // starts from 0 and becomes 1.
            int c = AppPrefs.getInt2(successPrefix+taskID,0);
            store.putInt(successPrefix+taskID,++c);
        }
        if(outcome==Outcome.ATTEMPT){
            int c = AppPrefs.getInt2(attemptPrefix+taskID,0);
            store.putInt(attemptPrefix+taskID,++c);
        }
        if(outcome==Outcome.FAIL){
            int c = AppPrefs.getInt2(failPrefix+taskID,0);
            store.putInt(failPrefix+taskID,++c);
        }
        store.applyChanges();
    }
    /**
     * Removes the four per-task keys for every stored id, then the id list itself, and commits
     * once.
     */
    void clear(){
        List<Long> taskIDsList = loadIds();
        if(taskIDsList==null||taskIDsList.isEmpty())
            return;
        for(long taskID:taskIDsList){
            store.removeKey(typePrefix+taskID);
            store.removeKey(successPrefix+taskID);
            store.removeKey(attemptPrefix+taskID);
            store.removeKey(failPrefix+taskID);
        }
        store.removeKey(keyName);
        store.applyChanges();
    }
    /**
     * An id already in the list is not added again, so each id appears once.
     */
    private void addId(long taskId){
        List<Long> ids = loadIds();
        if(!ids.contains(taskId)){
            ids.add(taskId);
            saveIds(ids);
        }
    }
    /**
     * An empty list returns without writing. Otherwise ids are joined in list order, for example
     * [5, 7] becomes "5|7".
     */
    private void saveIds(List<Long> ids){
        if(ids==null||ids.isEmpty())
            return;
        String encodedValue = "";
        for(int i=0;i<ids.size();i++){
            if(i==0)
                encodedValue = String.valueOf(ids.get(i));
            else
                encodedValue +="|"+String.valueOf(ids.get(i));
        }
        store.putString(keyName,encodedValue);
        store.applyChanges();
    }
}
