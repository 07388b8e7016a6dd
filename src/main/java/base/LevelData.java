/*
 * Loads one script's event table from a resource pack and runs it as a small interpreter that a
 * GameBridge listener drives. Each entry holds several alternative condition lists, each paired
 * with a command list; conditions and commands are decoded from raw bytes and dispatched to the
 * listener. Progress for each entry is one byte (0, or k+1 once list k has finished) kept in a
 * SpriteData, and is persisted in a record store: record stateRecord is the working copy and
 * savedSlot is the last explicit save. setListener must come before loadScript, which parses,
 * restores progress, gathers cross-script results and runs immediate entries; step then advances
 * one entry per call, and saveToSlot merges the progress into a slot.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class LevelData {

    /**
     * Receives every condition test and command; it must be set before loadScript, because
     * runPending may already call it while loading.
     */
    private GameBridge listener;

    /**
     * Entries of the current script; step moves an activated entry to the front and removes or
     * resets entries once they finish.
     */
    private ObjectList events;

    /**
     * Progress bytes of other scripts, keyed by script name. mergeConditions fills it at load time
     * and checkStored reads it; it is rebuilt empty on every loadScript.
     */
    private ObjectList results;

    /**
     * Progress of the current script, aligned with events by compactState: entryIds holds the
     * entry ids, modes holds each entry's mode and progress holds the progress byte. It is
     * null until the first load and after selectSlot.
     */
    private SpriteData state;

    /**
     * Record id of the slot last chosen or saved; 0 means no slot, so only the working record is
     * consulted.
     */
    private int savedSlot = 0;

    /**
     * Working record id, fixed at 3 by the constructor. It collects the progress of scripts
     * visited since the last saveToSlot, which empties it.
     */
    private int stateRecord;

    /**
     * step acts whenever this counter is non-negative before its increment, and then resets it to
     * 0.
     */
    private int tick;

    /**
     * Set by command type 0. step clears events and calls listener.loadEvent with jumpTarget after
     * its scan; runPending calls loadEvent and returns at once.
     */
    private boolean jumpPending;

    private String jumpTarget;

    /**
     * Only whether this is null matters: when non-null, stripExtension cuts names at their last
     * '.'.
     */
    private String extension;

    /**
     * True only while step scans events. While it is set, saveToSlot and the jump command record
     * currentStep for currentEventId, so the entry in progress counts as finished.
     */
    private boolean running;

    /**
     * Id of the entry step is looking at, set before its state is examined.
     */
    private int currentEventId;

    /**
     * Progress value that would mark the inspected entry finished through its current list:
     * activeList + 1.
     */
    private int currentStep;

    public LevelData(int index, String extension) {
        this.extension = extension;
        // initRecordStore makes sure records 1 to 3 exist. On an empty store it creates all three
        // as two zero bytes, which readStateList reads as an empty list.
        stateRecord = 3;
        initRecordStore(stateRecord);
    }

    protected final void setListener(GameBridge listener) {
        this.listener = listener;
    }

    protected final void loadScript(String scriptPath) {
        // Resets all per-script interpreter state, so nothing from the previous script survives
        // except state, which is saved further down.
        jumpPending = false;
        jumpTarget = null;
        events = new ObjectList();
        results = new ObjectList();
        running = false;
        DataInputStream in = null;
        try {
            // The pack entry is looked up by the last path component; for example "/maps/town.evt"
            // reads entry "town.evt".
            ImageArchive stream = new ImageArchive("/event/event.wp");
            in = new DataInputStream(new ByteArrayInputStream(
                    stream.getImage(scriptPath.substring(scriptPath.lastIndexOf('/') + 1))));
            // Entry count, then per entry: id (short), mode (byte), negation flags, condition
            // types, condition parameters, command types and command parameters. Each is prefixed
            // by signed byte counts, and each parameter blob by a short length. A count byte above
            // 127 reads as negative, the allocation throws, and the catch ends the load silently.
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                MapData entry = new MapData();
                entry.id = in.readShort();
                entry.mode = in.readByte();
                // negate[j][k] is the negation flag of condition k in list j; checkConditions
                // inverts that condition's result when the flag is 1.
                entry.negate = new byte[in.readByte()][];
                for (int j = 0; j < entry.negate.length; j++) {
                    entry.negate[j] = new byte[in.readByte()];
                    for (int k = 0; k < entry.negate[j].length; k++) {
                        entry.negate[j][k] = in.readByte();
                    }
                }
                // conditionTypes[j][k] is the type code of condition k in list j, and it selects the
                // listener call in checkConditions.
                entry.conditionTypes = new byte[in.readByte()][];
                for (int j = 0; j < entry.conditionTypes.length; j++) {
                    entry.conditionTypes[j] = new byte[in.readByte()];
                    for (int k = 0; k < entry.conditionTypes[j].length; k++) {
                        entry.conditionTypes[j][k] = in.readByte();
                    }
                }
                // conditionArgs[j][k] is the raw parameter block for the same condition, so its shape
                // has to match conditionTypes.
                entry.conditionArgs = new byte[in.readByte()][][];
                for (int j = 0; j < entry.conditionArgs.length; j++) {
                    entry.conditionArgs[j] = new byte[in.readByte()][];
                    for (int k = 0; k < entry.conditionArgs[j].length; k++) {
                        entry.conditionArgs[j][k] = new byte[in.readShort()];
                        in.read(entry.conditionArgs[j][k]);
                    }
                }
                // commandTypes[j][k] is the type code of command k in command list j; it is read by
                // executeCommand.
                entry.commandTypes = new byte[in.readByte()][];
                for (int j = 0; j < entry.commandTypes.length; j++) {
                    entry.commandTypes[j] = new byte[in.readByte()];
                    for (int k = 0; k < entry.commandTypes[j].length; k++) {
                        entry.commandTypes[j][k] = in.readByte();
                    }
                }
                // commandArgs[j][k] is the raw parameter block for that command.
                entry.commandArgs = new byte[in.readByte()][][];
                for (int j = 0; j < entry.commandArgs.length; j++) {
                    entry.commandArgs[j] = new byte[in.readByte()][];
                    for (int k = 0; k < entry.commandArgs[j].length; k++) {
                        entry.commandArgs[j][k] = new byte[in.readShort()];
                        in.read(entry.commandArgs[j][k]);
                    }
                }
                // commandProgress mirrors the shape of commandTypes and holds each command's progress: 0 not
                // started, 1 issued and waiting, 2 done. It starts as all zeros.
                entry.commandProgress = new byte[entry.commandTypes.length][];
                for (int j = 0; j < entry.commandProgress.length; j++) {
                    entry.commandProgress[j] = new byte[entry.commandTypes[j].length];
                }
                events.add(entry);
            }
            // Before state is replaced, the previous script's progress is written into the working
            // record. On the first load state is null, so nothing is written.
            if (state != null) {
                saveState();
            }
            // Same file name as above; with extension non-null "town.evt" becomes "town". This
            // name keys both stored progress and results.
            String name = stripExtension(scriptPath.substring(scriptPath.lastIndexOf('/') + 1));
            // Lookup order: the working record first, then the chosen slot, and otherwise fresh
            // all-zero progress.
            state = loadStoredState(stateRecord, name);
            if (state == null) {
                if (savedSlot != 0) {
                    state = loadStoredState(savedSlot, name);
                }
                if (state == null) {
                    // Fresh progress follows file order: the entry ids, each entry's mode, and one
                    // zero progress byte per entry.
                    short[] ids = new short[events.count()];
                    byte[] data = new byte[events.count()];
                    for (int i = 0; i < ids.length; i++) {
                        MapData entry = (MapData) events.getItem(i);
                        ids[i] = entry.id;
                        data[i] = entry.mode;
                    }
                    state = new SpriteData();
                    state.name = name;
                    state.entryIds = ids;
                    state.modes = data;
                    state.progress = new byte[ids.length];
                }
            }
            // This order matters. compactState aligns state with events, which findIndex relies
            // on. mergeConditions fills results before any condition runs. removeFinished drops
            // recorded entries before runPending can fire anything, and runPending may trigger a
            // jump and return.
            compactState();
            mergeConditions();
            removeFinished();
            runPending();
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts on at most one entry per call. An idle entry becomes active when its first passing
     * condition list is found. An active entry advances one command, or is finished and recorded.
     * Either way the scan ends there, so an active entry keeps later entries from starting.
     */
    protected final void step() {
        if (tick++ >= 0) {
            tick = 0;
            running = true;
            for (int i = 0; i < events.count(); i++) {
                MapData entry = (MapData) events.getItem(i);
                currentEventId = entry.id;
                // currentStep is computed from activeList before the switch; for an active entry
                // it is the value that marks the entry finished through its running list.
                currentStep = entry.activeList + 1;
                switch (entry.status) {
                    // Idle entry: the condition lists are tried in order and the first one that
                    // passes is chosen. If none passes, the scan moves on to the next entry.
                    case 0:
                        for (int j = 0; j < entry.conditionTypes.length; j++) {
                            if (checkConditions(entry, j)) {
                                entry.status = 1;
                                entry.activeList = (byte) j;
                                executeOnEntry(entry, entry.activeList);
                                if (i != 0) {
                                    // Moving the activated entry to the front makes the next call
                                    // reach it first.
                                    events.swapWithFirst(0, i);
                                }
                                // The break below only leaves the inner list loop; setting i past
                                // the end stops the outer scan as well.
                                i = events.count();
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (isFinished(entry, entry.activeList)) {
                            // Records the finished list as activeList + 1; for example, finishing
                            // list 2 stores 3.
                            setStateByte(findIndex(entry.id), (byte) 0, (byte) (entry.activeList + 1));
                            switch (entry.mode) {
                                case 1:
                                // Modes 1 and 3 are removed once finished. Mode 1 progress is also
                                // stored by buildActiveState, so removeFinished keeps it from
                                // being loaded again.
                                case 3:
                                    events.removeUnordered(i);
                                    break;
                                // Mode 2 goes back to idle with its command progress zeroed, so
                                // the entry can fire again when a condition list passes.
                                case 2:
                                    entry.status = 0;
                                    byte step = entry.activeList;
                                    MapData target = entry;
                                    for (int j = 0; j < target.commandProgress[step].length; j++) {
                                        target.commandProgress[step][j] = 0;
                                    }
                                    break;
                            }
                        } else {
                            // With init true, updateEvent handles only the first unfinished
                            // command, so commands run one per call in order.
                            updateEvent(entry, entry.activeList, true);
                        }
                        i = events.count();
                        break;
                }
            }
            running = false;
            // The jump is handled after the scan, so no entry is touched after events are cleared.
            if (jumpPending) {
                events.clear();
                jumpPending = false;
                listener.loadEvent(jumpTarget);
            }
        }
    }

    /**
     * Tests the current script's progress for entryId. Type 0 asks whether any list has finished;
     * any other type asks whether exactly that progress byte is stored. For example, an entry
     * finished through list 1 stores 2, so types 0 and 2 match and type 1 does not.
     */
    protected final boolean matchesState(int entryId, int type) {
        if (type == 0) {
            if (getStateByte(findIndex(entryId), (byte) 0) != 0) {
                return true;
            }
        } else if (getStateByte(findIndex(entryId), (byte) 0) == type) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same test as matchesState to another script's progress gathered in results. It
     * returns false when that script or id is not listed, including ids whose stored progress was
     * 0, since mergeConditions skips those.
     */
    protected final boolean checkStored(String name, int entryId, int type) {
        name = stripExtension(name);
        for (int i = 0; i < results.count(); i++) {
            SpriteData set = (SpriteData) results.getItem(i);
            if (set.name.equals(name)) {
                for (int j = 0; j < set.entryIds.length; j++) {
                    if (set.entryIds[j] == entryId) {
                        if (type == 0) {
                            if (set.progress[j] != 0) {
                                return true;
                            }
                        } else if (set.progress[j] == type) {
                            return true;
                        }
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Mode-1 entries with recorded progress have already fired, so they are dropped at load. The
     * index is stepped back so that position i is tested again after the removal.
     */
    private void removeFinished() {
        for (int i = 0; i < events.count(); i++) {
            MapData entry = (MapData) events.getItem(i);
            if (entry.mode == 1) {
                if (getStateByte(findIndex(entry.id), (byte) 0) != 0) {
                    events.removeUnordered(i);
                    i--;
                }
            }
        }
    }

    /**
     * Mode-0 entries are taken out of events and run to completion during the load. They never
     * reach step.
     */
    private void runPending() {
        ObjectList pending = new ObjectList();
        for (int i = 0; i < events.count(); i++) {
            if (((MapData) events.getItem(i)).mode == 0) {
                pending.add(events.getItem(i));
                events.removeUnordered(i);
                i--;
            }
        }
        // Each pass tries every remaining entry. With n entries, n passes allow a chain where one
        // entry's effects let another's conditions pass in a later pass; for example, with three
        // entries in the reverse of their dependency order, each pass runs one.
        int startSize = pending.count();
        for (int i = 0; i != startSize; i++) {
            if (pending.count() != 0) {
                for (int j = 0; j < pending.count(); j++) {
                    MapData entry = (MapData) pending.getItem(j);
                    for (int k = 0; k < entry.conditionTypes.length; k++) {
                        if (checkConditions(entry, k)) {
                            executeOnEntry(entry, k);
                            // With init false, updateEvent issues all unfinished commands at once.
                            // This loop then keeps polling the waiting ones until all of them
                            // report done.
                            while (!isFinished(entry, k)) {
                                updateEvent(entry, k, false);
                                if (jumpPending) {
                                    // A jump ends the load at once: the remaining pending entries
                                    // are neither run nor given progress.
                                    listener.loadEvent(jumpTarget);
                                    return;
                                }
                            }
                            setStateByte(findIndex(entry.id), (byte) 0, (byte) (k + 1));
                            pending.removeUnordered(j);
                            j--;
                            break;
                        }
                    }
                }
            }
        }
        // Entries whose conditions never passed get progress 0; because they were removed from
        // events, they do not run later.
        for (int i = 0; i < pending.count(); i++) {
            setStateByte(findIndex(((MapData) pending.getItem(i)).id), (byte) 0, (byte) 0);
        }
    }

    /**
     * Writes value into the progress byte at index; the middle argument is not read.
     */
    private void setStateByte(int index, byte unused, byte value) {
        state.progress[index] = value;
    }

    /**
     * Returns the progress byte at index; the second argument is not read.
     */
    private byte getStateByte(int index, byte unused) {
        return state.progress[index];
    }

    /**
     * Builds the persisted form of the current progress, keeping only mode-1 entries and leaving
     * out the mode array. For example, ids {10,11,12} with modes {1,2,1} and progress {1,0,2}
     * become ids {10,12} and progress {1,2}.
     */
    private SpriteData buildActiveState() {
        SpriteData set = new SpriteData();
        short[] ids = new short[state.entryIds.length];
        byte[] alphas = new byte[state.progress.length];
        int count = 0;
        for (int i = 0; i < state.modes.length; i++) {
            if (state.modes[i] == 1) {
                ids[count] = state.entryIds[i];
                alphas[count] = state.progress[i];
                count++;
            }
        }
        set.name = state.name;
        set.entryIds = new short[count];
        System.arraycopy(ids, 0, set.entryIds, 0, count);
        set.progress = new byte[count];
        System.arraycopy(alphas, 0, set.progress, 0, count);
        return set;
    }

    /**
     * Rebuilds the state arrays in the order of events, carrying each entry's progress over by id
     * and using 0 for ids with nothing stored. For example, stored ids {5,7} with progress {1,2}
     * against entries {5,6,7} give {1,0,2}. This also fills modes, which stored progress lacks.
     */
    private void compactState() {
        short[] ids = new short[events.count()];
        byte[] data = new byte[ids.length];
        byte[] alphas = new byte[ids.length];
        for (int i = 0; i < events.count(); i++) {
            MapData entry = (MapData) events.getItem(i);
            ids[i] = entry.id;
            data[i] = entry.mode;
            for (int j = 0; j < state.entryIds.length; j++) {
                if (state.entryIds[j] == entry.id) {
                    alphas[i] = state.progress[j];
                    break;
                }
                // Every id that does not match resets the slot to 0 before the next comparison, so
                // the byte stays 0 only when no stored id matches.
                alphas[i] = 0;
            }
        }
        state.entryIds = ids;
        state.modes = data;
        state.progress = alphas;
    }

    /**
     * Maps an entry id to its position in state through ActorController.binarySearch over entryIds.
     */
    private int findIndex(int entryId) {
        return ActorController.binarySearch(state.entryIds, entryId);
    }

    private static void initRecordStore(int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            byte[] data;
            data = new byte[2];
            // Fresh store: records 1 to recordId are created, each as two zero bytes, which is an
            // empty list.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < recordId; i++) {
                    store.addRecord(data, 0, data.length);
                }
            } else if (store.getNumRecords() == recordId) {
                store.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the stored progress named name from record recordId, or null when it is absent or
     * when any read fails. The result has no modes array until compactState runs.
     */
    private SpriteData loadStoredState(int recordId, String name) {
        RecordStore store = null;
        DataInputStream dataIn = null;
        try {
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            ObjectList lists = readStateList(dataIn);
            for (int i = 0; i < lists.count(); i++) {
                SpriteData set = (SpriteData) lists.getItem(i);
                if (set.name.equals(name)) {
                    return set;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Read-modify-write of the whole working record: any earlier entry for this script is replaced
     * by buildActiveState's output, and the others are kept.
     */
    private void saveState() {
        RecordStore store = null;
        DataOutputStream out = null;
        ByteArrayOutputStream buffer = null;
        DataInputStream dataIn = null;
        try {
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(stateRecord)));
            ObjectList lists = readStateList(dataIn);
            for (int i = 0; i < lists.count(); i++) {
                SpriteData set = (SpriteData) lists.getItem(i);
                if (set.name.equals(state.name)) {
                    lists.removeUnordered(i);
                    break;
                }
            }
            lists.add(buildActiveState());
            writeStateList(out, lists);
            byte[] data = buffer.toByteArray();
            store.setRecord(stateRecord, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
                if (out != null) {
                    out.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes a merged save into record slot. The base is the savedSlot list (or an empty one),
     * overlaid by name with the working record and the current script's progress. For example,
     * slot {A,B} with working {B'} while C is loaded gives {A,B',C}. The working record is then
     * emptied and slot becomes savedSlot.
     */
    protected final void saveToSlot(int slot) {
        byte before = 0;
        RecordStore store = null;
        DataOutputStream out = null;
        ByteArrayOutputStream buffer = null;
        DataInputStream dataIn = null;
        try {
            if (running) {
                // A save made during step counts the running entry as finished through its current
                // list; the finally block writes the entry's earlier value back afterwards.
                before = getStateByte(findIndex(currentEventId), (byte) 0);
                setStateByte(findIndex(currentEventId), (byte) 0, (byte) currentStep);
            }
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            ObjectList decoded = null;
            if (savedSlot != 0) {
                dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(savedSlot)));
                decoded = readStateList(dataIn);
            } else {
                decoded = new ObjectList();
            }
            dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(stateRecord)));
            ObjectList current = readStateList(dataIn);
            if (state != null) {
                // The current script is appended after the working record's entries, so when both
                // hold the same name the overlay below lets the current one win.
                current.add(buildActiveState());
            }
            dataIn.close();
            for (int i = 0; i < current.count(); i++) {
                SpriteData source = (SpriteData) current.getItem(i);
                boolean replaced = false;
                for (int j = 0; j < decoded.count(); j++) {
                    SpriteData target = (SpriteData) decoded.getItem(j);
                    if (source.name.equals(target.name)) {
                        decoded.setItem(j, source);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    decoded.add(source);
                }
            }
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            writeStateList(out, decoded);
            byte[] data = buffer.toByteArray();
            store.setRecord(slot, data, 0, data.length);
            byte[] empty = new byte[2];
            // After the merge the working record is reset to an empty list, because everything in
            // it now lives in the slot.
            store.setRecord(stateRecord, empty, 0, empty.length);
            savedSlot = slot;
        } catch (Exception e) {
        } finally {
            try {
                if (running) {
                    setStateByte(findIndex(currentEventId), (byte) 0, before);
                }
                if (dataIn != null) {
                    dataIn.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
                if (out != null) {
                    out.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * For every condition of type 1, the first two parameters name another script and an entry id.
     * That entry's progress is taken from the working record, or from savedSlot when it is 0
     * there. Nonzero values are collected into results, where checkStored finds them; the first
     * value seen for an id is kept.
     */
    private void mergeConditions() {
        RecordStore store = null;
        DataInputStream dataIn = null;
        try {
            store = RecordStore.openRecordStore("fuck_script_rms", true);
            dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(stateRecord)));
            ObjectList active = readStateList(dataIn);
            ObjectList saved = new ObjectList();
            if (savedSlot != 0) {
                dataIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(savedSlot)));
                saved = readStateList(dataIn);
            }
            for (int i = 0; i < events.count(); i++) {
                MapData entry = (MapData) events.getItem(i);
                for (int j = 0; j < entry.conditionTypes.length; j++) {
                    for (int k = 0; k < entry.conditionTypes[j].length; k++) {
                        if (entry.conditionTypes[j][k] == 1) {
                            // The parameter block begins with a string read by ActorController.readString,
                            // followed by a short id.
                            dataIn = new DataInputStream(new ByteArrayInputStream(entry.conditionArgs[j][k]));
                            String name = stripExtension(ActorController.readString(dataIn));
                            int entryId = dataIn.readShort();
                            int value = lookupState(active, name, entryId);
                            // The working record is newer than the slot, so the slot is consulted
                            // only when the working record has no progress for that id.
                            if (value == 0 && savedSlot != 0) {
                                value = lookupState(saved, name, entryId);
                            }
                            if (value != 0) {
                                boolean exists = false;
                                for (int m = 0; m < results.count(); m++) {
                                    SpriteData set = (SpriteData) results.getItem(m);
                                    if (set.name.equals(name)) {
                                        exists = true;
                                        boolean contained = false;
                                        for (int n = 0; n < set.entryIds.length; n++) {
                                            if (set.entryIds[n] == entryId) {
                                                contained = true;
                                                break;
                                            }
                                        }
                                        if (!contained) {
                                            short[] ids = set.entryIds;
                                            set.entryIds = new short[ids.length + 1];
                                            System.arraycopy(ids, 0, set.entryIds, 0, ids.length);
                                            set.entryIds[set.entryIds.length - 1] = (short) entryId;
                                            byte[] alphas = set.progress;
                                            set.progress = new byte[alphas.length + 1];
                                            System.arraycopy(alphas, 0, set.progress, 0, alphas.length);
                                            set.progress[set.progress.length - 1] = (byte) value;
                                        }
                                        break;
                                    }
                                }
                                if (!exists) {
                                    SpriteData set = new SpriteData();
                                    set.name = name;
                                    set.entryIds = new short[1];
                                    set.entryIds[0] = (short) entryId;
                                    set.progress = new byte[1];
                                    set.progress[0] = (byte) value;
                                    results.add(set);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads one progress byte from a named stored list by pointing state at that list for a
     * moment, so that findIndex and getStateByte can be reused. It returns 0 when no list has that
     * name.
     */
    private byte lookupState(ObjectList list, String name, int id) {
        SpriteData saved = state;
        for (int i = 0; i < list.count(); i++) {
            SpriteData set = (SpriteData) list.getItem(i);
            if (set.name.equals(name)) {
                state = set;
                // state is restored before returning, so the current script's progress is
                // unchanged after the lookup; an id the list does not hold reads as 0.
                int index = findIndex(id);
                byte value = index < 0 ? 0 : getStateByte(index, (byte) 0);
                state = saved;
                return value;
            }
        }
        return 0;
    }

    /**
     * Record format: a short list count, then for each script a UTF name, a short id count, that
     * many short ids and one progress byte per id. Two zero bytes read as an empty list.
     */
    private ObjectList readStateList(DataInputStream in) throws IOException {
        ObjectList lists = new ObjectList();
        short count = in.readShort();
        for (int i = 0; i < count; i++) {
            SpriteData set = new SpriteData();
            set.name = in.readUTF();
            set.entryIds = new short[in.readShort()];
            for (int j = 0; j < set.entryIds.length; j++) {
                set.entryIds[j] = in.readShort();
            }
            set.progress = new byte[set.entryIds.length];
            in.read(set.progress);
            lists.add(set);
        }
        return lists;
    }

    /**
     * Mirrors readStateList exactly; the mode array is never written.
     */
    private void writeStateList(DataOutputStream out, ObjectList lists) throws IOException {
        out.writeShort(lists.count());
        for (int i = 0; i < lists.count(); i++) {
            SpriteData set = (SpriteData) lists.getItem(i);
            out.writeUTF(set.name);
            out.writeShort(set.entryIds.length);
            for (int j = 0; j < set.entryIds.length; j++) {
                out.writeShort(set.entryIds[j]);
            }
            out.write(set.progress);
        }
    }

    /**
     * Chooses the slot to load from and empties the working record. Clearing state stops the next
     * loadScript from saving the previous script's progress into the freshly emptied record.
     */
    protected final void selectSlot(int slot) {
        savedSlot = slot;
        initRecordStore(stateRecord);
        state = null;
    }

    /**
     * ANDs the conditions of list step. Each type code picks a listener query, its parameters are
     * read from that condition's block in argument order (left to right), and a negation flag of 1
     * inverts the result. Evaluation stops at the first failure. A list with no conditions always
     * passes. An unknown type keeps the previous condition's result.
     */
    private boolean checkConditions(MapData entry, int step) {
        boolean pass = true;
        boolean check = true;
        DataInputStream dataIn = null;
        try {
            for (int j = 0; j < entry.conditionTypes[step].length; j++) {
                dataIn = new DataInputStream(new ByteArrayInputStream(entry.conditionArgs[step][j]));
                switch (entry.conditionTypes[step][j]) {
                    case 0:
                        check = listener.hasEntryProgress(dataIn.readShort(), dataIn.readShort());
                        break;
                    case 1:
                        check = listener.hasScriptProgress(ActorController.readString(dataIn), dataIn.readShort(), dataIn.readShort());
                        break;
                    case 2:
                        check = listener.matchesArea(dataIn.readShort(), dataIn.readShort(), dataIn.readShort(),
                                dataIn.readShort(), dataIn.readShort());
                        break;
                    case 3:
                        check = listener.hasItem(dataIn.readShort(), dataIn.readShort());
                        break;
                    case 4:
                        check = listener.isTalkedTo(dataIn.readShort());
                        break;
                    case 5:
                        // Types 5, 10 and 15 also store their first parameter in entry.conditionId,
                        // which executeOnEntry passes on. With several such conditions in one
                        // list, the last one wins.
                        entry.conditionId = dataIn.readShort();
                        check = listener.isChosen(entry.conditionId, dataIn.readShort());
                        break;
                    case 6:
                        check = listener.isPreviousEvent(ActorController.readString(dataIn));
                        break;
                    case 7:
                        check = listener.isAtFrame(dataIn.readShort(), dataIn.readShort(), dataIn.readShort());
                        break;
                    case 8:
                        check = listener.hasQuestState(dataIn.readShort(), dataIn.readShort());
                        break;
                    case 9:
                        check = listener.hasSkillLevel(dataIn.readShort(), dataIn.readShort());
                        break;
                    case 10:
                        entry.conditionId = dataIn.readShort();
                        check = listener.hasKills(entry.conditionId, dataIn.readShort());
                        break;
                    case 11:
                        check = listener.isOwned(dataIn.readShort());
                        break;
                    case 12:
                        check = listener.hasValue(dataIn.readShort(), dataIn.readShort());
                        break;
                    case 13:
                        check = listener.rollChance(dataIn.readShort());
                        break;
                    case 14:
                        check = listener.isRunning();
                        break;
                    case 15:
                        entry.conditionId = dataIn.readShort();
                        check = listener.isQuestUpdated(entry.conditionId);
                        break;
                }
                switch (entry.negate[step][j]) {
                    case 1:
                        check = !check;
                        break;
                }
                pass = pass && check;
                if (!pass) {
                    // Pushing j past the end stops the loop at the first failing condition.
                    j = entry.conditionTypes[step].length;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
            } catch (Exception e) {
            }
        }
        return pass;
    }

    /**
     * Once list step has passed, its non-negated conditions of types 4, 5, 10, 14 and 15 also
     * trigger a listener action. Types 10 and 15 use entry.conditionId as set by the checkConditions
     * call just before.
     */
    private void executeOnEntry(MapData entry, int step) {
        for (int j = 0; j < entry.conditionTypes[step].length; j++) {
            if (entry.negate[step][j] != 1) {
                switch (entry.conditionTypes[step][j]) {
                    case 4:
                        listener.clearTalk();
                        break;
                    case 5:
                        listener.clearChoice();
                        break;
                    case 10:
                        listener.clearKills(entry.conditionId);
                        break;
                    case 14:
                        listener.pause();
                        break;
                    case 15:
                        listener.resetQuestUpdated(entry.conditionId);
                        break;
                }
            }
        }
    }

    /**
     * A list is finished only when every command has progress 2, so a list with no commands
     * finishes on its first check.
     */
    private static boolean isFinished(MapData entry, int step) {
        for (int i = 0; i < entry.commandProgress[step].length; i++) {
            if (entry.commandProgress[step][i] != 2) {
                return false;
            }
        }
        return true;
    }

    // With init set the command is issued; otherwise a waiting command is polled for completion.
    private boolean executeCommand(MapData entry, int step, int j, boolean init) {
        // Returns true when the command has completed. Instant commands do their work and return
        // true when init is set. Waiting commands start with init set and return false, and later
        // polls return the listener's status. A type with no case always returns false.
        DataInputStream dataIn = null;
        try {
            dataIn = new DataInputStream(new ByteArrayInputStream(entry.commandArgs[step][j]));
            switch (entry.commandTypes[step][j]) {
                case 0:
                    if (!init) {
                        return false;
                    }
                    // While step is running, the jumping entry's progress is written into state
                    // first, so it is already recorded when the progress is next saved. In
                    // runPending running is false, so nothing is recorded there.
                    if (running) {
                        setStateByte(findIndex(currentEventId), (byte) 0, (byte) currentStep);
                    }
                    jumpPending = true;
                    jumpTarget = ActorController.readString(dataIn);
                    return true;
                case 2:
                    if (!init) {
                        return false;
                    }
                    listener.spawnRole(dataIn.readShort(), dataIn.readShort(), ActorController.readString(dataIn));
                    return true;
                case 9:
                    if (init) {
                        listener.openShop(dataIn.readShort(), ActorController.readString(dataIn), dataIn.readShort());
                        return false;
                    }
                    return listener.isShopClosed();
                case 1:
                    if (!init) {
                        return false;
                    }
                    listener.loadMap(ActorController.readString(dataIn), ActorController.readString(dataIn), dataIn.readShort());
                    return true;
                case 4:
                    if (!init) {
                        return false;
                    }
                    listener.setGrid(dataIn.readShort(), ActorController.readIntArray3D(dataIn));
                    return true;
                case 3:
                    if (!init) {
                        return false;
                    }
                    listener.startWalk(dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort(),
                            dataIn.readShort(), dataIn.readShort());
                    return true;
                case 5:
                    if (init) {
                        listener.loadScene(ActorController.readString(dataIn));
                        return false;
                    }
                    return listener.isSceneOver();
                case 6:
                    if (!init) {
                        return false;
                    }
                    listener.playAnimation(dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort());
                    return true;
                case 7:
                    if (init) {
                        listener.setTextKey(ActorController.readString(dataIn));
                        return true;
                    }
                    return false;
                case 8:
                    if (init) {
                        listener.openSaveMenu();
                        return false;
                    }
                    return listener.isSaveMenuDone();
                case 11:
                    if (!init) {
                        return false;
                    }
                    listener.onHover(dataIn.readShort());
                    return true;
                case 12:
                    if (!init) {
                        return false;
                    }
                    listener.placeAtRandom(dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort(),
                            dataIn.readShort(), dataIn.readShort());
                    return true;
                case 10:
                    if (init) {
                        entry.conditionId = dataIn.readShort();
                        listener.showChoice(entry.conditionId, ActorController.readIntArray(dataIn));
                        return false;
                    }
                    return listener.isChoiceDone();
                case 13:
                    if (!init) {
                        return false;
                    }
                    listener.clearSelection();
                    return true;
                case 14:
                    if (!init) {
                        return false;
                    }
                    listener.setCounter(dataIn.readShort(), dataIn.readShort(), dataIn.readShort());
                    return true;
                case 15:
                    if (!init) {
                        return false;
                    }
                    listener.setTooltip(dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort(),
                            dataIn.readShort(), ActorController.readString(dataIn));
                    return true;
                case 16:
                    if (init) {
                        listener.setTable(ActorController.readIntArray2D(dataIn));
                        return false;
                    }
                    return listener.isEmpty();
                case 17:
                    if (!init) {
                        return false;
                    }
                    listener.setQuestState(dataIn.readShort(), dataIn.readShort());
                    return true;
                case 18:
                    if (init) {
                        listener.addAmount(dataIn.readShort(), dataIn.readShort(), dataIn.readShort());
                        return true;
                    }
                    return false;
                case 19:
                    if (init) {
                        listener.subtractAmount(dataIn.readShort(), dataIn.readShort(), dataIn.readShort());
                        return false;
                    }
                    return listener.isLoaded();
                case 20:
                    if (init) {
                        listener.addQuestStep(dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort());
                        return true;
                    }
                    return false;
                case 21:
                    if (!init) {
                        return false;
                    }
                    listener.removeQuest(dataIn.readShort());
                    return true;
                case 22:
                    if (!init) {
                        return false;
                    }
                    listener.onExit(dataIn.readShort());
                    return true;
                case 23:
                    if (!init) {
                        return false;
                    }
                    listener.changeItem(dataIn.readShort(), dataIn.readShort());
                    return true;
                case 25:
                    if (init) {
                        listener.startDelay(dataIn.readShort(), dataIn.readShort());
                        return false;
                    }
                    return listener.isDelayOver();
                case 26:
                    if (init) {
                        listener.playRandomScene(ActorController.readStringArray(dataIn));
                        return false;
                    }
                    return listener.isSceneOver();
                case 24:
                    if (init) {
                        listener.addValue(dataIn.readShort(), dataIn.readShort());
                        return true;
                    }
                    return false;
                case 30:
                    if (init) {
                        listener.onPress(dataIn.readShort());
                        return false;
                    }
                    return listener.isCancelled();
                case 29:
                    if (init) {
                        listener.onBlur();
                        return true;
                    }
                    return false;
                case 28:
                    if (init) {
                        listener.onFocus(dataIn.readShort());
                        return true;
                    }
                    return false;
                case 27:
                    if (init) {
                        listener.setSaveSlot(dataIn.readShort(), dataIn.readShort());
                        return true;
                    }
                    return false;
            }
            return false;
        } catch (Exception e) {
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * With init true (from step), only the first unfinished command is handled before returning,
     * so a waiting command holds back the ones after it. With init false (from runPending), every
     * unfinished command is handled in one pass, so they all start together. Each command's own
     * init flag is separate: it is true only while its progress is still 0.
     */
    private void updateEvent(MapData entry, int step, boolean init) {
        for (int j = 0; j < entry.commandTypes[step].length; j++) {
            if (entry.commandProgress[step][j] != 2) {
                boolean begin = entry.commandProgress[step][j] == 0;
                if (executeCommand(entry, step, j, begin)) {
                    entry.commandProgress[step][j] = 2;
                } else if (begin) {
                    entry.commandProgress[step][j] = 1;
                }
                if (init) {
                    return;
                }
            }
        }
    }

    /**
     * With extension non-null, the name is cut at its last '.', and a name with no '.' makes
     * substring throw.
     */
    private String stripExtension(String path) {
        if (extension != null) {
            return path.substring(0, path.lastIndexOf('.'));
        }
        return path;
    }
}
