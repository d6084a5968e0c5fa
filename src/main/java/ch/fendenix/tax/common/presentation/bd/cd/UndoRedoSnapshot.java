/*
 * Keeps undo and redo history for a string-keyed ModelItemDTO map that callers own and pass in on
 * each call. update records the values to restore, and undo and redo write them back into that map
 * in place while pushing the inverse onto the opposite stack. createModelSnapshot and
 * backtoModelSnapshot keep whole-map copies on a third stack and leave marker entries in the undo
 * history. Listeners are told after each change whether undo and redo are possible.
 */
package ch.fendenix.tax.common.presentation.bd.cd;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UndoRedoSnapshot {

	private static final Logger LOG = LoggerFactory.getLogger(UndoRedoSnapshot.class);
	private final UndoRedoStack undoStack;
	private final UndoRedoStack redoStack;
	private final UndoRedoStack snapshots;
	private final List<UndoRedoStateListener> listeners = new ArrayList<>();

	public UndoRedoSnapshot() {
		// Each stack is capped at 100 entries by UndoRedoStack; past that the oldest entry is
		// dropped.
		this.undoStack = new UndoRedoStack(100);
		this.redoStack = new UndoRedoStack(100);
		this.snapshots = new UndoRedoStack(100);
	}

	public void addUndoRedoStateListener(final UndoRedoStateListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}
	}

	public void removeUndoRedoStateListener(final UndoRedoStateListener listener) {
		if (listener != null) {
			this.listeners.remove(listener);
		}
	}

	private void notifyListeners() {
		for (final UndoRedoStateListener listener : listeners) {
			listener.undoRedoStateChanged(this.isUndoable(), this.isRedoable());
		}
	}

	public void update(Map<String, ModelItemDTO> undoMap, String dmk) {
		// The map holds the values to restore on undo, and a null value means the key is removed;
		// an empty map records nothing and keeps the redo history, yet listeners are still
		// notified.
		if (!undoMap.isEmpty()) { // Clear Redo stack + Save undoMap
			this.undoStack.push(new UndoRedoDTO(undoMap, dmk));
			this.redoStack.clear();
		}
		notifyListeners();
	}

	public boolean isUndoable() {
		return !this.undoStack.isEmpty();
	}

	public boolean isRedoable() {
		return !this.redoStack.isEmpty();
	}

	public void clear() {
		this.redoStack.clear();
		this.undoStack.clear();
		this.snapshots.clear();
		notifyListeners();
	}

	/**
	 * Returns null without notifying when nothing can be undone; otherwise what is returned
	 * depends on the kind of entry popped.
	 */
	public UndoRedoSnapshotDTO undo(Map<String, ModelItemDTO> dataModel, String dmk) {
		if (this.undoStack.isEmpty()) {
			return null;
		}
		UndoRedoSnapshotDTO undoInfo = (UndoRedoSnapshotDTO) this.undoStack.pop();
		if (undoInfo instanceof CreateSnapshotDTO) {
			if (!this.snapshots.isEmpty()) {
				this.snapshots.pop();
			} else {
				LOG.debug("Snapshot Stack is empty!");
			}
			// Undoing a snapshot creation drops its copy from the snapshot stack and stores a
			// marker, so redo can recreate the copy from the model as it is then.
			this.redoStack.push(new CreateSnapshotDTO(dataModel, dmk));
		}
		if (undoInfo instanceof BacktoSnapshotDTO) {
			// As in createModelSnapshot, the snapshot stack gets a copy of the live map.
			this.snapshots.push(new BacktoSnapshotDTO(new HashMap<>(dataModel), dmk));
			this.redoStack.push(new BacktoSnapshotDTO(dataModel, dmk));
		}
		if (undoInfo instanceof UndoRedoDTO) {
			Map<String, ModelItemDTO> undoMap = undoInfo.getDataModel();
			Map<String, ModelItemDTO> redoMap = new HashMap<>();

			// Example: with model {a=X} and undo entry {a=null}, a is removed and the redo entry
			// records {a=X}, so redo puts X back.
			for (Map.Entry<String, ModelItemDTO> me : undoMap.entrySet()) {
				String key = me.getKey();
				ModelItemDTO value = me.getValue();
				ModelItemDTO oldValue = dataModel.get(key);
				if (value != null) {
					dataModel.put(key, value);
				} else {
					dataModel.remove(key);
				}
				redoMap.put(key, oldValue);
			}
			this.redoStack.push(new UndoRedoDTO(redoMap, dmk));
			undoInfo = new UndoRedoDTO(dataModel, undoInfo.getDmk());
		}
		notifyListeners();
		return undoInfo;
	}

	/**
	 * Mirrors undo: entries move from the redo stack to the undo stack, with the same
	 * null-means-remove rule and the same null result on an empty stack.
	 */
	public UndoRedoSnapshotDTO redo(Map<String, ModelItemDTO> dataModel, String dmk) {
		if (this.redoStack.isEmpty()) {
			return null;
		}
		UndoRedoSnapshotDTO redoInfo = (UndoRedoSnapshotDTO) this.redoStack.pop();
		if (redoInfo instanceof CreateSnapshotDTO) {
			// Redoing a creation stores a fresh copy of the current model, because undo discarded
			// the earlier copy.
			this.snapshots.push(new CreateSnapshotDTO(new HashMap<>(dataModel), dmk));
			this.undoStack.push(new CreateSnapshotDTO(dataModel, dmk));
		}
		if (redoInfo instanceof BacktoSnapshotDTO) {
			if (!this.snapshots.isEmpty()) {
				this.snapshots.pop();
			} else {
				LOG.debug("Snapshot Stack is empty!");
			}
			this.undoStack.push(new BacktoSnapshotDTO(dataModel, dmk));
		}
		if (redoInfo instanceof UndoRedoDTO) {
			Map<String, ModelItemDTO> redoMap = redoInfo.getDataModel();
			Map<String, ModelItemDTO> undoMap = new HashMap<>();

			for (Map.Entry<String, ModelItemDTO> me : redoMap.entrySet()) {
				String key = me.getKey();
				ModelItemDTO value = me.getValue();
				ModelItemDTO newValue = dataModel.get(key);
				if (value != null) {
					dataModel.put(key, value);
				} else {
					dataModel.remove(key);
				}
				undoMap.put(key, newValue);
			}
			this.undoStack.push(new UndoRedoDTO(undoMap, dmk));
			redoInfo = new UndoRedoDTO(dataModel, redoInfo.getDmk());
		}

		notifyListeners();
		return redoInfo;
	}

	/**
	 * The copy on the snapshot stack keeps the model as it is now, even though later edits change
	 * the live map; the undo entry is a marker that undo uses to discard that copy.
	 */
	public void createModelSnapshot(Map<String, ModelItemDTO> dataModel, String dmk) {
		this.snapshots.push(new CreateSnapshotDTO(new HashMap<>(dataModel), dmk));
		this.undoStack.push(new CreateSnapshotDTO(dataModel, dmk));
		this.redoStack.clear();
		notifyListeners();
	}

	/**
	 * Returns the latest copy, or null when none exists; this method itself leaves dataModel
	 * unchanged.
	 */
	public UndoRedoSnapshotDTO backtoModelSnapshot(Map<String, ModelItemDTO> dataModel, String dmk) {
		if (this.snapshots.isEmpty()) {
			return null;
		}
		UndoRedoSnapshotDTO ursDTO = (UndoRedoSnapshotDTO) this.snapshots.pop();
		this.undoStack.push(new BacktoSnapshotDTO(dataModel, dmk));
		this.redoStack.clear();
		notifyListeners();
		return ursDTO;
	}

	public static class UndoRedoSnapshotDTO {

		private final Map<String, ModelItemDTO> dataModel;
		private final String dmk;

		public UndoRedoSnapshotDTO(Map<String, ModelItemDTO> dataModel, String dmk) {
			this.dataModel = dataModel;
			this.dmk = dmk;
		}

		public Map<String, ModelItemDTO> getDataModel() {
			return dataModel;
		}

		public String getDmk() {
			return dmk;
		}
	}

	private static class UndoRedoDTO extends UndoRedoSnapshotDTO {

		public UndoRedoDTO(Map<String, ModelItemDTO> dataModel, String dmk) {
			super(dataModel, dmk);
		}
	}

	private static class CreateSnapshotDTO extends UndoRedoSnapshotDTO {

		public CreateSnapshotDTO(Map<String, ModelItemDTO> dataModel, String dmk) {
			super(dataModel, dmk);
		}
	}

	private static class BacktoSnapshotDTO extends UndoRedoSnapshotDTO {

		public BacktoSnapshotDTO(Map<String, ModelItemDTO> dataModel, String dmk) {
			super(dataModel, dmk);
		}
	}

	public interface UndoRedoStateListener {

		public void undoRedoStateChanged(boolean isUndoable, boolean isRedoable);
	}

	/**
	 * Bounded LIFO stack: push appends to the tail and pop takes from the tail, while overflow
	 * evicts from the head.
	 */
	private static class UndoRedoStack {

		private final LinkedList<Object> list;
		private final int maxSize;

		public UndoRedoStack(int maxSize) {
			this.list = new LinkedList<>();
			this.maxSize = maxSize;
		}

		public void push(final Object obj) {
			this.list.addLast(obj);
			// Example: with maxSize 100, the 101st push removes the oldest entry, so history older
			// than 100 steps is lost.
			if (this.list.size() > this.maxSize) {
				this.list.removeFirst();
			}
		}

		public Object pop() {
			if (isEmpty()) {
				return null;
			}
			return this.list.removeLast();
		}

		public boolean isEmpty() {
			return this.list.isEmpty();
		}

		public void clear() {
			this.list.clear();
		}
	}
}
