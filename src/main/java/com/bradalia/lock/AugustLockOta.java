/*
 * Runs a firmware update to a lock over BLE as a state machine: updateState stores a State and has
 * the service handler run tick, which starts the step for that state, and lock replies come in
 * through onLockResonse, dispatched by the same state. The file is sent one cluster at a time,
 * 3072 bytes read in order from _uploadFile into _buffer, split into four slices of 64 twelve-byte
 * slivers. After each status query the lock's per-slice bitmaps and CRCs pick which slivers to
 * queue, which slice to reset or whether to move on to the next cluster. Once the clusters are
 * done, ARM locks get a program command and TI locks a parameter write that leads to a Bluetooth
 * and app restart. Callers construct the object, call beginOTA, and forward lock responses and
 * operation completions to it.
 */
package com.bradalia.lock;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.app.CallbackHandler;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.R;
import com.bradalia.ble.BLEComm;
import com.bradalia.ble.BLEDevice;
import com.bradalia.ble.BLEOperation;
import com.bradalia.proto.AugustLockProtocol;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.zip.CRC32;

import proguard.annotation.KeepName;

public class AugustLockOta {
  /**
   * tick and onLockResonse dispatch on these values; a state without a case only logs a warning.
   */
  enum State {START, RESET, RESET_SLICE, INITIALIZE, QUERY_STATE, WRITE, MOVE, TRANSFER_COMPLETE, PROGRAM, PROGRAM_COMPLETE, ERROR, COMPLETE};

  private static final LogUtil LOG = LogUtil.getLogger(AugustLockComm.class);
  /**
   * One sliver is the payload of one OTA_SEND_DATA write.
   */
  static final int SIZE_SLIVER = 12;
  static final int MAX_SLIVERS_PER_SLICE = 64;
  static final int MAX_SLICES_PER_CLUSTER = 4;
  /**
   * 12 * 64 = 768 bytes per slice and 768 * 4 = 3072 bytes per cluster.
   */
  static final int SIZE_SLICE = SIZE_SLIVER * MAX_SLIVERS_PER_SLICE;
  static final int SIZE_CLUSTER = SIZE_SLICE * MAX_SLICES_PER_CLUSTER;
  static final long WRITE_RATE = 60; // delay in milliseconds between sliver writes
  /**
   * Milliseconds after the ARM program command before handleProgramUpdate runs with a null
   * response and the update is treated as done.
   */
  static final long PROGRAM_TIMEOUT = 5000;
  /**
   * Milliseconds after an adapter restart before onBluetoothRestarted is forced with DISABLED.
   */
  static final long RESTART_TIMEOUT = 10000;
  static final long LAST_UPDATE_TIMEOUT = 3600000;
  static final String FIRMWARE_FILE_PREFIX = "august_firmware_";
  static final String STR_FIRMWARE_LAST_CHECK_TIME = "FIRMWARE_LAST_UPDATE_TIME_";

  /**
   * Eight zero bytes, one bit for each of the 64 slivers of a slice, sent with every
   * set-and-modify-current command.
   */
  static ByteBuffer ZERO_BITMAP_ARRAY = ByteBuffer.allocate(8);
  
  static {
    ZERO_BITMAP_ARRAY.put(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
  }

  /**
   * Scratch space reused by getSliverData for every sliver, so a returned buffer only holds its
   * data until the next call.
   */
  ByteBuffer _sliverByteBuffer = ByteBuffer.allocate(SIZE_SLIVER);
  byte[]     _sliverByteArr    = new byte[SIZE_SLIVER];

  /**
   * Bytes of the current cluster only, at most SIZE_CLUSTER long and shorter or empty past the end
   * of the file.
   */
  byte[]  _buffer;
  /**
   * -1 means the stream position is not yet tied to a cluster, so the next full status reply seeks
   * to the one the lock reports.
   */
  int  _clusterIndex = -1;
  /**
   * Rounded up, so a partly filled last cluster still counts.
   */
  int  _maxClusters;
  int  _fileSize;
  Cluster _cluster;
  CRC32   _sliceCrc = new CRC32();
  /**
   * Asset CRC from the first status reply of a query; a mismatch with _fileCrc makes the lock's
   * asset store get reset.
   */
  int     _loadedCrc;
  String _currentVersion;
  String _previousVersion;
  String lockName;
  
  /**
   * Milliseconds to wait after disconnecting a TI lock before the Bluetooth adapter is restarted.
   */
  static final long TI_DISCONNECT_TIMEOUT = 45000;
  
  /**
   * Left null when the file cannot be read in full, which makes beginOTA refuse to start.
   */
  CRC32   _fileCrc;
  State   _state             = State.START;
  /**
   * Progress counter in slices, read by getOTAProgress.
   */
  int     _slicesComplete;
  Callback tick                    = new Callback(this, "tick");
  Callback handleProgramUpdate     = new Callback(this, "handleProgramUpdate", AugustLockResponse.class);
  Callback _onFinishCallback         = null;
  Callback onTimeoutForTI            = new Callback(this, "onTimeoutForTI");
  BLEComm.BLEAdapterCallback onBluetoothRestarted    = new BLEComm.BLEAdapterCallback(this, "onBluetoothRestarted");
  
  AugustLockComm _lock;
  BLEDevice     _device;
  BLEComm       _comm;
  CallbackHandler _handler;

  AugustService   _service;
  
  public boolean isRestartingBluetooth = false;
  public boolean isRestartingApp = false;

  Dialog _dialog = null;
  int numUpdatesRequired = 0;
  int numUpdatesInstalled = 0;
  int sleepCounter = 0;
  
  /**
   * index is the slice's position in the cluster (0 to 3); fileIndex is the index field from the
   * lock's status reply.
   */
  class Slice {
    int    index;
    byte[] bitmap;
    int    crc;
    int    fileIndex;
  }

  /**
   * sliversToWrite holds sliver offsets within the cluster, 0 to 255; lastSliverOp lets
   * handleWrite keep one sliver write in flight.
   */
  class Cluster {
    ArrayList<Slice> slices;
    Queue<Integer> sliversToWrite = new LinkedList<Integer>();
    BLEOperation lastSliverOp;
  }

  String     _fileName;
  boolean    _bAsset;
  public String     _chip; //"ARM" or "TI"
  InputStream _uploadFile;

  /**
   * Two streams are opened: _uploadFile stays open for cluster reads, and a second one is read to
   * the end for the whole-file CRC and then closed.
   */
  public AugustLockOta(AugustService service, AugustLockComm lock, String fileName, boolean bAsset, String chip, Callback onFinish) {
    _lock = lock;
    _device = _lock._lock;
    _comm = _lock._bleComm;
    _handler = service.getHandler();
    _service  = service;
    _fileName = fileName;
    _bAsset = bAsset;
    _chip = chip;

    _onFinishCallback = onFinish;
    try {
      _uploadFile = openFile();
      _fileSize = _uploadFile.available();
      // Example: 10000 bytes is 3 full clusters with 784 left over, so _maxClusters is 4.
      int rem = _fileSize % SIZE_CLUSTER;
      _maxClusters = _fileSize / SIZE_CLUSTER;
      if (rem != 0)
        _maxClusters++;

      InputStream uploadFile = openFile();
      calcFileCRC(uploadFile);
      uploadFile.close();
    } catch (IOException e) {
      LOG.error("Could not read firmware file", e);
    }
  }

  /**
   * Throws if the constructor could not read the file.
   */
  public void beginOTA() {
    if (_fileCrc == null) {
      throw new IllegalStateException("OTA could not be started.");
    }
    updateState(State.START);
  }

  public void endOTA() {
    _state = State.COMPLETE;
  }

  public int getOTAProgress() {
    // Example: 4 clusters make 16 slices, so 8 complete slices report 50.
    int maxSlices = _maxClusters * MAX_SLICES_PER_CLUSTER;
    return (_slicesComplete * 100) / maxSlices;
  }

  public boolean isOTAFinalizing() {
    return _state == State.PROGRAM;
  }

  public boolean isOTAComplete() {
    return _state == State.COMPLETE;
  }

  /**
   * Only moves on from TRANSFER_COMPLETE, so an outside call at any other time does nothing.
   */
  @KeepName public void triggerProgram() {
    if (_state == State.TRANSFER_COMPLETE) {
      updateState(State.PROGRAM);
    }
  }

  protected InputStream openFile() throws IOException {
    InputStream stream;
    if (_bAsset) {
      stream = _service.getAssets().open(_fileName);
    }
    else {
      stream = new FileInputStream(new File(_fileName));
    }

    return stream;
  }

  /**
   * Every step goes through here, so tick always sees the state just set.
   */
  protected void updateState(State s) {
    _state = s;
    _handler.run(tick);
  }

  @KeepName public void tick() {
    switch (_state) {
      case START:  handleStart();   break;
      case RESET:  handleReset();   break;
      case RESET_SLICE: handleResetSlice(); break;
      case INITIALIZE: handleInitialize(); break;
      case QUERY_STATE:  handleQueryState(); break;
      case WRITE:  handleWrite();   break;
      case MOVE:   handleMove();    break;
      // A finished transfer goes straight on to programming.
      case TRANSFER_COMPLETE: triggerProgram(); break; 
      case PROGRAM: handleProgram(); break;
      case COMPLETE: break;
      case ERROR:   handleError();    break;
      default:
        LOG.warn("Unhandled state {} inside tick()", _state);
    }
  }

  /**
   * Replies are routed by the current state, so one reply type can mean different things in
   * different steps.
   */
  public void onLockResonse(AugustLockResponse resp) {
    switch (_state) {
      case RESET:  handleResetUpdate(resp);   break;
      case RESET_SLICE: handleResetSliceUpdate(resp); break;
      case INITIALIZE:  handleInitializeUpdate(resp); break;
      case QUERY_STATE:  handleQueryStateUpdate(resp); break;
      case MOVE:   handleMoveUpdate(resp); break;
      // Replies are ignored while writing; handleWrite polls lastSliverOp instead.
      case WRITE:  break;
      case PROGRAM: handleProgramUpdate(resp); break;

      default:
          LOG.warn("Unhandled state {} inside onLockResonse()", _state);
    }
  }

  /**
   * Only during WRITE is a finished operation marked fully complete.
   */
  public void onOperationComplete(BLEDevice device, BLEOperation op, int status) {
    switch (_state) {
      case WRITE:
        if (op instanceof AugustLockOperation) {
          ((AugustLockOperation) op)._fullyComplete = true;
        }
        break;
      default:
        // no op
    }
  }

  protected void handleStart() {
    updateState(State.QUERY_STATE);
  }

  /**
   * The lock acknowledges reset and move commands with an OTA error packet; errorCode 0 means
   * success and moves to the given state, anything else stops the update. Other commands only log
   * and leave the state unchanged.
   */
  protected void handleOtaErrorResponse(AugustLockResponse resp, State success){
    String commandString = AugustLockProtocol.whichCommand(resp._buffer);
    if (commandString != null && commandString.equals("AUG_CMD_OTA_Error")) {
      byte errorCode = (Byte) AugustLockProtocol.decodePacket(resp._buffer).get("errorCode");
      if (errorCode == 0) {
          updateState(success);
      } else {
          LOG.warn("OTA Error! State = {}, Error Code = {}", _state.name(), errorCode);
          updateState(State.ERROR);
      }
    }
    else {
      LOG.warn("Unexpected command! Command = {}", commandString);
    }
  }

  protected void handleError() {
    LOG.info("We're in an error state. Ceasing the firmware update");
    endOTA();
  }

  /**
   * Registers the asset with the file size and the whole-file CRC, which the lock later reports
   * back as _loadedCrc.
   */
  protected void handleInitialize() {
    LOG.info("Creating OTA asset");
    AugustLockOperation op = _lock.newLockOp().init(AugustLockOperation.Command.OTA_CREATE_ASSET, 0, _lock);
    _lock.getProtocol().augLockInitOTACreateAsset(op._buffer, (short) 1, (short) 10, _fileSize, (int) _fileCrc.getValue());

    _comm.doOperation(_device, op);
  }

  /**
   * A CreateAsset reply leads to a fresh status query.
   */
  protected void handleInitializeUpdate(AugustLockResponse resp) {
    String commandString = AugustLockProtocol.whichCommand(resp._buffer);
    if (commandString != null && commandString.equals("AUG_CMD_OTA_CreateAsset")) {
      updateState(State.QUERY_STATE);
    }
    else {
      LOG.warn("Unexpected command {}", commandString);
    }
  }

  /**
   * Reopening the file and setting _clusterIndex back to -1 make the next full status reply seek
   * from the start of the file.
   */
  protected void handleReset() {
    try {
      _uploadFile.close();
      _uploadFile = openFile();
      _clusterIndex = -1;
      AugustLockOperation op = _lock.newLockOp().init(AugustLockOperation.Command.OTA_RESET_ASSET, 0, _lock);
      _lock.getProtocol().augLockInitOTAResetAssetStore(op._buffer, (byte) 0);
      _comm.doOperation(_device, op);
    } catch (Exception e) {
      LOG.warn("Could not reset the lock", e);
      updateState(State.ERROR);
    }
  }

  /**
   * A successful reset is followed by creating the asset again.
   */
  protected void handleResetUpdate(AugustLockResponse resp) {
      handleOtaErrorResponse(resp, State.INITIALIZE);
  }

  protected void handleResetSlice() {
    // Not used now, but resets slices one-by one.
  }

  /**
   * After a slice reset the lock is queried again so its new bitmap is used.
   */
  protected void handleResetSliceUpdate(AugustLockResponse resp) {
    handleOtaErrorResponse(resp, State.QUERY_STATE);
  }

  /**
   * A new Cluster drops the slices and queued slivers of the last query.
   */
  protected void handleQueryState() {
    _cluster = new Cluster();
    LOG.info("Checking the OTA firmware status");
    AugustLockOperation op = _lock.newLockOp().init(AugustLockOperation.Command.OTA_QUERY_STATUS, 0, _lock);
    _lock.getProtocol().augLockInitOTAQueryStatus(op._buffer);
    _comm.doOperation(_device, op);
  }

  protected void handleQueryStateUpdate(AugustLockResponse resp) {
    String commandString = AugustLockProtocol.whichCommand(resp._buffer);
    // An error reply to a query is taken to mean the asset store needs a reset.
    if (commandString != null && commandString.equals("AUG_CMD_OTA_Error")) {
      updateState(State.RESET);
    } else if (commandString != null && commandString.equals("AUG_CMD_OTA_QueryStatus")) {
      Slice newSlice = new Slice();
      decodeOTAQueryState(resp, newSlice);
      // The first reply of a query only supplies the asset CRC; the next four become slices 0 to
      // 3, so five replies are needed before anything is written.
      if (_cluster.slices == null){
        _cluster.slices = new ArrayList<Slice>();
        _loadedCrc = newSlice.crc;
      } else if ((_cluster.slices.size() < MAX_SLICES_PER_CLUSTER)){
        newSlice.index = _cluster.slices.size();
        _cluster.slices.add(newSlice);
      }
      if (_cluster.slices.size() == MAX_SLICES_PER_CLUSTER) {
        try {
          if (_clusterIndex == -1) {
            // Example: the first slice has fileIndex 8, so cluster is 2 and initializeCluster runs
            // three times, leaving cluster 2's bytes in _buffer.
            int cluster = _cluster.slices.get(0).fileIndex / MAX_SLICES_PER_CLUSTER;
            for (int i = 0; i <= cluster; i++) {
              initializeCluster();
            }
            _clusterIndex = cluster;
          }
          // The lock's stored slices are only used if its asset CRC matches this file.
          if(_loadedCrc == (int)_fileCrc.getValue()) {
            writeMissingBlocks();
          } else {
            updateState(State.RESET);
          }
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
          updateState(State.ERROR);
        }
      }
    }
  }

  @KeepName public void handleWrite() {
    // The queue stays empty until writeMissingBlocks fills it.
    boolean bMoreSlivers = _cluster.sliversToWrite.size() > 0;
    boolean bIsSliverCompletedOrNull = (_cluster.lastSliverOp == null || _cluster.lastSliverOp.isComplete());

    if (!bMoreSlivers && bIsSliverCompletedOrNull) {
      // All queued slivers are sent and acknowledged, so the lock is queried again to check the
      // slices.
      updateState(State.QUERY_STATE);
    }
    else {
      // First do next-state check, then poll after sliver comms to save write time
      _handler.runLaterOnce(tick, _cluster.lastSliverOp != null ? WRITE_RATE : 0);

      // If ready for next sliver and there are more
      if (bIsSliverCompletedOrNull && bMoreSlivers) {
        // Offsets leave the queue in the order writeMissingBlocks added them.
        Integer offset = _cluster.sliversToWrite.remove();
        _cluster.lastSliverOp = writeSliver(offset);
      }
    }
  }

  // ARM locks get the OTA program command; TI locks are reset through a lock parameter.
  protected void handleProgram() {
    if(_chip.equalsIgnoreCase("arm")) {
      // Clearing the stored firmware version makes it get read again after the lock restarts.
      AugustLockSettings settings = _service.getLockManager().getLockSettings(_lock.getName());
      if(settings != null){
        settings.firmwareVersion = null;
        _lock._firmwareString = null;
      }
      _service.getLockManager().commitLockSettings(_lock.getName());
      AugustLockOperation op = _lock.newLockOp().init(AugustLockOperation.Command.OTA_PROGRAM, 0, _lock);
      _lock.getProtocol().augLockOTAProgram(op._buffer);

      _comm.doOperation(_device, op);
      // handleProgramUpdate runs with a null response once PROGRAM_TIMEOUT has passed.
      _handler.runLaterOnce(handleProgramUpdate, PROGRAM_TIMEOUT, new Object[] { null });
    } else if(_chip.equalsIgnoreCase("ti")) {
      _lock.setParameter((byte) 0x78, 1);
    }
  }
  
  /**
   * Marks the update for an alert, blanks the stored version strings so they are read again, and
   * then notifies the caller.
   */
  protected void handleComplete() {
    AugustLockSettings settings = _service.getLockManager().getLockSettings(_lock.getName());
    if (settings != null) {
      settings.shouldAlertUpdated = true;
      settings.armFirmwareVerion = "";
      settings.firmwareBLEVersion = "";
      settings.firmwareVersion = "";
    }

    _slicesComplete = 0;
    _service.getLockManager().commitLockSettings(_lock.getName());
    if(_onFinishCallback != null){
      _handler.run(_onFinishCallback);
    }
  }

  protected void handleMove() {
    LOG.info("Cluster complete: {}", _clusterIndex);
    AugustLockOperation op = _lock.newLockOp().init(AugustLockOperation.Command.OTA_SET_AND_MODIFY_CURRENT, 0, _lock);
    // Example: cluster 2 is sent as slice offset 8, the first slice of that cluster.
    _lock.getProtocol().augLockInitOTASetAndModifyCurrent(op._buffer, (byte) (_clusterIndex * MAX_SLICES_PER_CLUSTER), 0, ZERO_BITMAP_ARRAY);
    _comm.doOperation(_device, op);
  }

  /**
   * A null response means the program wait is over and the lock is expected to restart.
   */
  @KeepName public void handleProgramUpdate(AugustLockResponse resp) {
    if (resp != null) {
      String commandString = AugustLockProtocol.whichCommand(resp._buffer);
      // An error reply during programming sends the transfer back to cluster 0 from a freshly
      // opened file.
      if (commandString != null && commandString.equals("AUG_CMD_OTA_Error")) {
        try {
          _uploadFile.close();
          _uploadFile = openFile();
          _clusterIndex = -1;
          initializeCluster();
          _clusterIndex = 0;
          updateState(State.MOVE);
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
        }
      } else if (commandString != null && commandString.equals("AUG_CMD_GetStatus")) {

      }
    } else {
      // Completion here does not wait for a reply to the status request.
      if(_chip.equalsIgnoreCase("arm")) {
        _lock.disconnect();
        // disconnect() drops a secure link on the looper's next turn, so the lock is asked after that, for
        // its status and the extras, which read again the firmware versions cleared in handleProgram.
        _lock.handler.post(new Runnable() {
          public void run() {
            _lock.requestLockStatus(true);
          }
        });
        updateState(State.COMPLETE);
        handleComplete();
      } else if (_chip.equalsIgnoreCase("ti")){
        // Disconnects through the activity when one is showing, otherwise through the lock.
        HouseActivity houseActivity = (HouseActivity) _service.getCurrentActivity();
        if (houseActivity != null) {
          houseActivity.disconnect();
        }
        else {
          _lock.disconnect();
        }

        // if we haven't received this handler in 45 seconds, result is connection timed out
        _handler.runLaterOnce(onTimeoutForTI, TI_DISCONNECT_TIMEOUT);

        // The dialog cannot be dismissed by the user; onBluetoothRestarted closes it.
        if (houseActivity != null) {
          _dialog = new Dialog(houseActivity);
          _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          _dialog.setContentView(R.layout.restarting_dialog);
          TextView tv = (TextView) _dialog.findViewById(R.id.restarting_dialog_text);
          tv.setText(R.string.OTA_RESTART_LOCK_MESSAGE);
          _dialog.setCancelable(false);
          _dialog.setCanceledOnTouchOutside(false);
          _dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
          _dialog.show();
        }
      }
    }
  }

  /**
   * A successful move leads to a status query of the new cluster.
   */
  protected void handleMoveUpdate(AugustLockResponse resp) {
      handleOtaErrorResponse(resp, State.QUERY_STATE);
  }

  /**
   * Runs when the TI lock has not come back within TI_DISCONNECT_TIMEOUT; the flags let the lock
   * view show a Bluetooth restart.
   */
  public void onTimeoutForTI(){
    _service.getLockManager()._bleComm.restartAdapter(onBluetoothRestarted);
    isRestartingBluetooth = true;
    isRestartingApp = false;

    HouseActivity activity = (HouseActivity) _service.getCurrentActivity();
    if(activity != null) {
      activity.updateLockView();
    }
    // if it has been 10 seconds and we haven't gotten the onBluetoothRestarted message, declare complete
    _handler.runLaterOnce(onBluetoothRestarted, RESTART_TIMEOUT, BLEComm.State.DISABLED);
  }

  /**
   * Reached from the adapter callback or from the RESTART_TIMEOUT fallback with DISABLED; in both
   * cases the update is closed and the app restarts.
   */
  public void onBluetoothRestarted(BLEComm.State restartState){
    if(_dialog != null && _dialog.isShowing()) {
      _dialog.dismiss();
    }
    if (restartState == BLEComm.State.DISABLED) {
      LOG.error("failed to restart bluetooth");
    }
    isRestartingBluetooth = false;
    isRestartingApp = true;
    HouseActivity activity = (HouseActivity) _service.getCurrentActivity();
    if (activity != null) {
      activity.updateLockView();
    }

    // The check keeps handleComplete from running again if both the adapter callback and the
    // fallback arrive.
    if(_state != State.COMPLETE) {
      updateState(State.COMPLETE);
      handleComplete();
    }
    App.getApp().doRestart();
  }

  /**
   * Fills the slice from the bitmap, crc32 and index fields of a status reply; a reply that cannot
   * be decoded leaves the slice unchanged.
   */
  protected void decodeOTAQueryState(AugustLockResponse resp, Slice toUpdate) {
    Map fields = AugustLockProtocol.decodePacket(resp._buffer);
    if (fields != null) {
      toUpdate.bitmap = (byte[]) fields.get("bitmap");
      toUpdate.crc = (Integer) fields.get("crc32");
      toUpdate.fileIndex = (Short) fields.get("index");
    }
    else {
      LOG.error("Unexpected command, fields are null", new Exception());
    }
  }

  /**
   * True only when every byte is 0xFF, that is every sliver of the slice was received.
   */
  protected boolean isBitmapFull(byte[] bitmap) {
    boolean bFull = true;
    for(int i=0; i<bitmap.length; i++) {
      bFull &= bitmap[i] == (byte) 0xFF;
    }
    return bFull;
  }

  /**
   * Compares each slice of the current cluster with the lock's report and chooses one of three
   * steps: write missing slivers, reset the first slice that is full but fails its CRC, or move to
   * the next cluster.
   */
  protected void writeMissingBlocks() {
    if (_cluster == null) {
      throw new IllegalStateException("Cluster was not initialized!");
    }
    if (_cluster.slices == null) {
      throw new IllegalStateException("Slices were not initialized!");
    }

    int   byteOffset = 0;
    int   resetSlice = -1;
    // Counting starts with every slice of the earlier clusters.
    _slicesComplete = _clusterIndex * MAX_SLICES_PER_CLUSTER;
    for (Slice s : _cluster.slices) {
      byte[] bitmap = s.bitmap;

      // A slice whose CRC matches needs no writes.
      if (!checkCRC(s)) {
        if (!isBitmapFull(bitmap)) {
          for (int sliverIndex = 0; sliverIndex < MAX_SLIVERS_PER_SLICE; sliverIndex++) {
            byte whichByte = (byte) (sliverIndex >> 3);
            byte whichBit  = (byte) (sliverIndex & 7);
            // Bits are read most significant first: sliver 10 is byte 1, bit 2, mask 1 << 5 =
            // 0x20.
            boolean bHasSliver = (bitmap[whichByte] & (1 << (8 - whichBit - 1))) != 0;

            // Slivers past the end of _buffer are skipped, so a short last cluster queues only
            // what it holds.
            if (!bHasSliver && shouldWriteSliver(byteOffset + sliverIndex)) {
              _cluster.sliversToWrite.add(byteOffset + sliverIndex);
            }
          }
        }
        else {
          // A slice that is full but fails its CRC is reset, using the lock's index for it.
          if (resetSlice == -1) {
            resetSlice = s.fileIndex;
          }
          _slicesComplete++;
        }
      }
      // Advancing by 64 each slice turns slice and sliver into one offset within the cluster.
      byteOffset += MAX_SLIVERS_PER_SLICE;
    }

    // A slice reset comes first; only with nothing to write or reset does the cluster advance.
    if (_cluster.sliversToWrite.size() == 0) {
      if (resetSlice != -1) {
        resetSlice(resetSlice);
      }
      else {
        // incrementCluster sets the next state, then initializeCluster loads the next cluster's
        // bytes into _buffer.
        incrementCluster();
        initializeCluster();
      }
    }
    else {
      updateState(State.WRITE);
    }
  }

  /**
   * Example: with a 784-byte _buffer, offset 65 starts at byte 780 and is written, offset 66
   * starts at 792 and is not.
   */
  protected boolean shouldWriteSliver(int offset) {
    int  srcOffset = offset * SIZE_SLIVER;
    return Math.max(0, _buffer.length - srcOffset) > 0;
  }

  /**
   * Returns null and sends nothing when the offset is past the end of _buffer.
   */
  protected BLEOperation writeSliver(int offset) {
    ByteBuffer data = getSliverData(offset);

    AugustLockOperation operation = null;
    if (data != null) {
      operation = _lock.newLockOp().init(AugustLockOperation.Command.OTA_SEND_DATA, 0, 2, _lock);
      operation.stall = false;
      // The offset is cast to a byte; cluster offsets run from 0 to 255.
      _lock.getProtocol().augLockOTAWriteSlice(operation._buffer, (byte)offset, data);

      _comm.doOperation(_device, operation);
    }
    return operation;
  }

  /**
   * The returned buffer is the shared _sliverByteBuffer, rewritten on every call.
   */
  protected ByteBuffer getSliverData(int offset) {
    int  srcOffset = offset * SIZE_SLIVER;
    int  remainingLength = Math.max(0, _buffer.length - srcOffset);
    ByteBuffer buffer = null;
    if (remainingLength > 0) {
      // At the end of the file fewer than SIZE_SLIVER bytes may be copied, but all twelve bytes of
      // the array are put into the buffer.
      System.arraycopy(_buffer, srcOffset, _sliverByteArr, 0, Math.min(SIZE_SLIVER, remainingLength));
      _sliverByteBuffer.position(0);
      _sliverByteBuffer.put(_sliverByteArr);
      buffer = _sliverByteBuffer;
    }
    return buffer;
  }

  protected boolean calcFileCRC(InputStream uploadFile) {
    boolean success = false;
    _fileCrc = new CRC32();

    try {
      byte byteBuffer[] = new byte[SIZE_CLUSTER];
      // Reads in cluster-sized chunks until _fileSize bytes have gone into the CRC.
      for (int i = 0; i < _fileSize; ) {
        int amount = uploadFile.read(byteBuffer, 0, Math.min(SIZE_CLUSTER, _fileSize - i));
        if (amount != -1) {
          _fileCrc.update(byteBuffer, 0, amount);
          i += amount;
        }
        else {
          // The stream ended before _fileSize bytes, so the CRC would not cover the whole file.
          throw new Exception("Could not read entire OTA file to calculate its CRC.");
        }
      }

      success = true;
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      // A null CRC marks the file as unusable for beginOTA.
      _fileCrc = null;
    }

    return success;
  }

  /**
   * Recomputes the CRC of the slice's bytes in _buffer and compares it with the lock's value.
   */
  protected boolean checkCRC(Slice slice) {
    boolean result = false;
    int deviceCRC = slice.crc;
    // Example: slice 1 starts at byte 768; with a 784-byte _buffer its CRC covers 16 bytes.
    int  byteOffset = slice.index * SIZE_SLICE;
    int  remainingLength = Math.max(0, _buffer.length - byteOffset);
    int  count = Math.min(SIZE_SLICE, remainingLength);

    _sliceCrc.reset();
    if (remainingLength > 0) {
      _sliceCrc.update(_buffer, byteOffset, count);
    }

    // A slice that lies wholly past the end of the data always counts as matching.
    if ( remainingLength == 0 || ((int) _sliceCrc.getValue()) == deviceCRC)
      result = true;

    return result;
  }

  protected void resetSlice(int sliceOffset) {
    AugustLockOperation op = _lock.newLockOp().init(AugustLockOperation.Command.OTA_SET_AND_MODIFY_CURRENT, 0, _lock);
    // Sends the slice offset with mode 3 and an empty bitmap, then waits in RESET_SLICE for the
    // lock's reply.
    _lock.getProtocol().augLockInitOTASetAndModifyCurrent(op._buffer, (byte) sliceOffset, 3, ZERO_BITMAP_ARRAY);
    _comm.doOperation(_device, op);
    updateState(State.RESET_SLICE);
  }

  /**
   * Reads the next cluster from where _uploadFile stands, so successive calls walk through the
   * file; read errors are only logged.
   */
  protected void initializeCluster() {
    try {
      int bytesAvailable = _uploadFile.available();
      int sizeCluster = Math.min(bytesAvailable, SIZE_CLUSTER);

      _buffer = new byte[sizeCluster];
      int bytesRead = 0;
      int sts = 0;

      // read may return fewer bytes than asked for, so it loops until the cluster is full or the
      // stream ends.
      while (sts != -1 && bytesRead < sizeCluster) {
        sts = _uploadFile.read(_buffer, bytesRead, sizeCluster - bytesRead);
        if (sts != -1)
          bytesRead += sts;
      }

    } catch (Exception e) {
      LOG.error("Failed to initialize cluster", e);
    }
  }

  /**
   * Example: with _maxClusters 4, clusters 0 to 3 hold data; at index 4 _buffer is empty, every
   * slice passes checkCRC, nothing is queued, and this method then reports TRANSFER_COMPLETE.
   */
  protected void incrementCluster() {
    if (_clusterIndex >= _maxClusters) {
      updateState(State.TRANSFER_COMPLETE);
    }
    else {
      updateState(State.MOVE);
    }
    // The index moves on after the next state is chosen, so the comparison uses the cluster just
    // finished.
    _clusterIndex++;
  }
}
