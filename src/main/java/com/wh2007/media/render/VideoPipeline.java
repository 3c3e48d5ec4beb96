/*
 * Carries video two ways: local capture frames go out to an encoder and a local render queue, and
 * incoming H.264 streams are decoded per id. pushFrame hands one capture frame at a time to an
 * EncodeTask, gated by markReady, and pushes the raw bytes into the active key's FrameQueue.
 * Encoded output comes back through render to the attached FrameSender. Incoming H.264 enters
 * onH264Data into a per-id BaseQueue. DecodeTask runnables on the thread pool serve the queues
 * bound to their name, apply create, remove and recreate messages (300, 301, 302), and feed
 * VideoDecoder instances whose output returns through deliver to the id's FrameQueue. render
 * forwards nothing until attachSink has set the sink and a non-zero active key.
 */
package com.wh2007.media.render;

import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.b.DataPool;
import com.wh2007.base.c.a.TaskScheduler;
import com.wh2007.base.pool.ThreadPool;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.api.FrameReceiver;
import com.wh2007.media.api.FrameSender;
import com.wh2007.media.api.FrameTag;
import com.wh2007.media.api.Renderer;
import com.wh2007.media.frame.Frame;
import com.wh2007.media.stream.EncodeTask;
import com.wh2007.media.stream.H264HardDecoder;
import com.wh2007.media.stream.H264Decoder;
import com.wh2007.media.stream.VideoDecoder;
import com.wh2007.open.OpenSdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

public class VideoPipeline implements FrameReceiver, Renderer, FrameTag {
  /**
   * Worker loop that owns the VideoDecoder instances for every id whose BaseQueue carries this
   * task's name. The name is the object's toString, the same string queueDecodeTask returns and
   * taskRefCounts uses as its key.
   */
  private class DecodeTask implements Runnable {
    /**
     * retryCount counts consecutive passes that decoded something and picks the sleep length.
     * decodeCount stays -1 until the first successful decode, then counts toward the periodic log.
     */
    private int retryCount = 0, decodeCount = -1;
    /**
     * Reused buffer that collectDecoderKeys refills on every pass.
     */
    private LinkedList<Long> keys = new LinkedList<>();
    /**
     * This task's own id to VideoDecoder map, separate from the outer decoders map of id to
     * BaseQueue.
     */
    HashMap<Long, VideoDecoder> decoders = new HashMap<>();
    private ReentrantLock decoderLock = new ReentrantLock();
    private String name = this.toString();
    private volatile boolean alive = true;

    /**
     * Stamped at the top of each loop pass; isStalled measures how long ago that was.
     */
    private volatile long lastActiveMs = System.currentTimeMillis();

    DecodeTask() {
      g.b("VC-D", "new task for decoders");
    }

    /**
     * True when the task has not been cancelled and its loop has not stamped lastActiveMs for over
     * 2500 ms. For example, stamped at 10000 and checked at 12600 gives 2600 > 2500, so the task
     * counts as stalled.
     */
    boolean isStalled() {
      decoderLock.lock();
      try {
        return alive && System.currentTimeMillis() - lastActiveMs > 2500;
      } finally {
        decoderLock.unlock();
      }
    }

    /**
     * Only clears the flag. The loop finishes its current pass, then releases its decoders and
     * exits.
     */
    void cancel() {
      alive = false;
    }

    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
      Long currentKey;
      MediaFrame mediaFrame;
      while (alive) {
        try {
          try {
            decoderLock.lock();
            lastActiveMs = System.currentTimeMillis();
          } finally {
            decoderLock.unlock();
          }
          // Refills keys with the ids bound to this task's name. With none bound, the task idles
          // 30 ms per pass instead of spinning.
          collectDecoderKeys(name,keys);
          if (keys == null || keys.isEmpty()) {
            Thread.sleep(30);
            continue;
          }
          boolean decodeFrame = false;
          Iterator<Long> iterator = this.keys.iterator();
          while (iterator.hasNext()) {
            currentKey = iterator.next();
            BaseQueue queue = getDecoder(currentKey);
            // Lifecycle messages are drained before any frame is decoded, so a create or recreate
            // takes effect before that id's next frame.
            LinkedList<Message> messages = queue.drainMessages();
            // At most one frame per id is taken per pass. A frame is taken only when the id's flag
            // is true (a missing entry counts as true), test mode is off and the pipeline is not
            // paused; otherwise frames stay queued.
            final boolean waitKeyFrame = isWaitKeyFrame(currentKey) && !OpenSdk.isTestMode() && !paused;
            if (waitKeyFrame) {
              mediaFrame = queue.pollFrame(false);
            } else {
              mediaFrame = null;
            }
            // Ends up reflecting the last message in the batch, so a create or recreate after a
            // remove keeps the binding.
            boolean removeDecoder = false;
            for (int i = 0; messages != null && i < messages.size(); ++i) {
              Message msg = messages.get(i);
              if (msg != null) {
                switch (msg.what) {
                  case 300:
                    createDecoder(currentKey, false);
                    g.b("VC-D", "create decoder for " + g.c(currentKey));
                    CameraReporter.report("media", "create decoder for :" + " " + g.c(currentKey));
                    removeDecoder = false;
                    break;
                  case 301:
                    destroyDecoder(currentKey);
                    g.b("VC-D", "remove decoder for " + g.c(currentKey));
                    CameraReporter.report("media", "remove decoder for :" + " " + g.c(currentKey));
                    removeDecoder = true;
                    break;
                  case 302:
                    destroyDecoder(currentKey);
                    createDecoder(currentKey, false);
                    g.b("VC-D", "recreate decoder for " + g.c(currentKey));
                    CameraReporter.report("media", "recreate decoder for :" + " " + g.c(currentKey));
                    removeDecoder = false;
                    break;
                }
              }
            }
            // Unbinding is skipped while a create message (300) is still pending. Otherwise it
            // clears the queued frames, drops one reference to this task, which can cancel the
            // task when the count reaches zero, and removes the id's BaseQueue from the outer map.
            if (removeDecoder && !queue.hasMessage(300)) {
              queue.clearFrames();
              releaseTaskRef(name);
              decodersLock.lock();
              try {
                VideoPipeline.this.decoders.remove(currentKey);
              } finally {
                decodersLock.unlock();
              }
            }
            // Loops so the same frame can be retried after a decoder swap. Every path either nulls
            // mediaFrame or continues with a replacement decoder.
            while (mediaFrame != null) {
              Long key = (Long) currentKey;
              VideoDecoder decoder = null;
              if (decoders != null && !decoders.isEmpty() && decoders.containsKey(key)) {
                decoder = decoders.get(key);
              }
              // No decoder yet, for example because message 300 has not been handled: the buffer
              // goes back to this id's h264 pool and the frame is dropped.
              if (decoder == null) {
                DataPool.getInstance().release("pool_key_data_h264_" + key, mediaFrame.data);
                mediaFrame = null;
                continue;
              }
              // While the decoder reports isReady, non-key frames are discarded and their buffers
              // returned to the pool.
              if (decoder.isReady() && !mediaFrame.header.keyFrame) {
                //丢弃非 I 帧
                DataPool.getInstance().release("pool_key_data_h264_" + key, mediaFrame.data);
              } else {
                // A non-negative result counts as decoded. Negative codes select the fallback
                // below.
                int code = decoder.decode(mediaFrame);
                if (code >= 0) {
                  mediaFrame = null;
                  decodeFrame = true;
                  // The first decode logs once. After that, every 200th decode logs and the
                  // counter restarts at 0.
                  if (decodeCount == -1) {
                    g.b("VC-D", "decode the first piece of data");
                    CameraReporter.report("media", "decode the first piece of data");
                    decodeCount = 0;
                  } else {
                    decodeCount++;
                    if (decodeCount >= 200) {
                      g.b("VC-D", "decode 200 piece of data");
                      CameraReporter.report("media", "decode 500 piece of data");
                      decodeCount = 0;
                    }
                  }
                  continue;
                } else {
                  //换成软解码器后用同一帧重试
                  if (decoder.isSoftware()) {
                    if (code == -4232) {
                      createDecoder(key, true);
                      g.b("VC-D", "soft decode failed, cause: " + code + ", retry soft decoder");
                      CameraReporter.report("media", "soft decode failed, cause: " + code + ", retry soft decoder");
                      continue;
                    }
                  } else {
                    if (code == -4234 || code == -4233) {
                      createDecoder(key, true);
                      g.b("VC-D", "hw decode failed, cause: " + code + ", retry soft decoder");
                      CameraReporter.report("media", "hw decode failed, cause: " + code + ", retry soft decoder");
                      continue;
                    }
                  }
                }
              }
              mediaFrame = null;
            }
          }
          // Pacing: 5 ms when nothing decoded this pass. While decoding, passes sleep 3 ms and
          // retryCount climbs 0..16; on the 17th busy pass it exceeds 15, resets and sleeps 8 ms.
          if (!decodeFrame) {
            retryCount = 0;
            Thread.sleep(5);
          } else {
            if (retryCount > 15) {
              retryCount = 0;
              Thread.sleep(8);
            } else {
              retryCount++;
              Thread.sleep(3);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Runs only after cancel. It releases every decoder this task still holds and removes each
      // one's h264 pool entry by decoder id.
      if (decoders != null && !decoders.isEmpty()) {
        Iterator<Map.Entry<Long, VideoDecoder>> iterator = decoders.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<Long, VideoDecoder> next = iterator.next();
          if (next == null) {
            iterator.remove();
            continue;
          }
          VideoDecoder videoDecoder = next.getValue();
          videoDecoder.release();
          iterator.remove();
          DataPool.getInstance().remove("pool_key_data_h264_" + videoDecoder.getId());
        }
      }
      g.b("VC-D", "decode task quit");
    }

    /**
     * Replaces any existing decoder for the key, releasing it and dropping its pool entry first.
     * useSoft forces H264Decoder; otherwise static mode 1 picks H264HardDecoder and any other mode
     * picks H264Decoder. A fresh h264 pool is then reserved for the key with arguments 3, 0, true.
     */
    private void createDecoder(long key, boolean useSoft) {
      if (decoders == null) {
        return;
      }
      if (decoders.containsKey(key)) {
        VideoDecoder tmp = decoders.get(key);
        if (tmp != null) {
          tmp.release();
        }
        decoders.remove(key);
        DataPool.getInstance().remove("pool_key_data_h264_" + key);
      }
      VideoDecoder decoder;
      if (useSoft) {
        decoder = new H264Decoder(key);
      } else {
        if (mode == 1) {
          decoder = new H264HardDecoder(key);
        } else {
          decoder = new H264Decoder(key);
        }
      }
      decoder.setListener(VideoPipeline.this);
      decoder.useHardDecode();
      decoders.put(key, decoder);
      DataPool.getInstance().reserve("pool_key_data_h264_" + key, 3, 0, true);
    }

    /**
     * Does nothing when this task holds no decoder for the key.
     */
    private void destroyDecoder(long key) {
      if (decoders != null && !decoders.isEmpty() && decoders.containsKey(key)) {
        VideoDecoder tmp = decoders.get(key);
        if (tmp != null) {
          tmp.release();
        }
        decoders.remove(key);
        DataPool.getInstance().remove("pool_key_data_h264_" + key);
      }
    }
  }

  /**
   * Both stay -1 until the first event, then count up to the periodic log threshold.
   */
  private int encodeCount = -1, h264Count = -1;
  /**
   * Current encoder, read and replaced only under encoderLock. encodeFrame replaces it when it is
   * null or no longer running.
   */
  private EncodeTask encoder;
  private ScheduledFuture retryTask;
  /**
   * Static, so shared by every instance. Mode 1 selects hardware decoding for new decoders.
   * loadLevel (1..3) is the most ids one decode task takes before a new task is started.
   */
  private static volatile short mode, loadLevel = 1;
  /**
   * Running total of wall-clock gaps between captured frames, stamped into local render headers.
   */
  private int elapsedMs = 0;
  private long activeKey = 0L; //当前活跃的key
  private long lastFrameTimeMs = 0;
  /**
   * Frames since the last key frame or first frame, stamped into local render headers.
   */
  private short frameIndex = 0;
  private boolean firstFrame = true;
  /**
   * One-shot gate: encodeFrame consumes it for one frame, and markReady reopens it.
   */
  private boolean decodeReady = true;
  private boolean running = false;
  private volatile boolean paused = false;
  private ReentrantLock taskRefLock = new ReentrantLock();
  /**
   * Decode task name mapped to the number of ids bound to it; used to spread ids over tasks.
   */
  private HashMap<String, Short> taskRefCounts = new HashMap<>();
  /**
   * Id mapped to the BaseQueue feeding it; the queue's name is the DecodeTask that serves it.
   */
  private HashMap<Long, BaseQueue> decoders = new HashMap<>();
  private HashMap<Long, FrameQueue> adapters = new HashMap<>();
  /**
   * Per-id flag deciding whether the decode loop takes frames for that id; a missing entry counts
   * as true.
   */
  private HashMap<Long, Boolean> waitKeyFrame = new HashMap<>();
  private LinkedList<Long> keys = new LinkedList<>();
  private LinkedList<DecodeTask> decodeTasks = new LinkedList<>();
  private FrameSender sink = null;
  /**
   * Also guards activeKey, which is read and written under this lock.
   */
  private ReentrantLock keysLock = new ReentrantLock();

  private ReentrantLock decodersLock = new ReentrantLock();
  private ReentrantLock sinkLock = new ReentrantLock();
  private ReentrantLock adaptersLock = new ReentrantLock();
  private ReentrantLock encoderLock = new ReentrantLock();
  private ReentrantLock waitKeyFrameLock = new ReentrantLock();
  private ReentrantLock runningLock = new ReentrantLock();
  private ReentrantLock readyLock = new ReentrantLock();
  private ReentrantLock tasksLock = new ReentrantLock();

  public static short getMode() {
    return mode;
  }


  /**
   * Any value other than 0 or 1 falls back to 0.
   */
  public static void setMode(short value) {
    if (value == 1 || value == 0) {
      mode = value;
    } else {
      mode = 0;
    }
  }

  /**
   * Clamps into 1..3: 0 or negative becomes 1, 7 becomes 3, 2 stays 2.
   */
  public static void setLoadLevel(short level) {
    short value = level <= 0 ? 1 : level;
    value = value >= 4 ? (short) 3 : value;
    loadLevel = value;
  }

  /**
   * 停止生产者
   */
  public void stop() {
    runningLock.lock();
    try {
      running = false;
    } finally {
      runningLock.unlock();
    }
  }

  /**
   * 允许下一帧进入编码
   */
  public void markReady() {
    readyLock.lock();
    try {
      decodeReady = true;
    } finally {
      readyLock.unlock();
    }
  }

  /**
   * 重启生产者
   */
  public void start() {
    runningLock.lock();
    try {
      running = true;
    } finally {
      runningLock.unlock();
    }
  }

  /**
   * removeAdapter returns early for the active key, so only removeKey drops it from keys. Closing
   * decodeReady keeps encodeFrame from enqueuing until markReady is called again. The encoder is
   * stopped and every decode task cancelled last.
   */
  public void release() {
    try {
      if (retryTask != null) {
        retryTask.cancel(false);
        retryTask = null;
      }
      removeKey(getActiveKey());
      removeAdapter(getActiveKey());
      getActiveKey();
      stop();
      readyLock.lock();
      try {
        decodeReady = false;
      } finally {
        readyLock.unlock();
      }
      sinkLock.lock();
      try {
        sink = null;
      } finally {
        sinkLock.unlock();
      }
      waitKeyFrameLock.lock();
      try {
        waitKeyFrame.clear();
      } finally {
        waitKeyFrameLock.unlock();
      }
      releaseEncoder();
      clearDecodeTasks();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void release(long key) {
    releaseEncoder();
  }

  @Override
  public void render(byte[] data, int len, FrameHeader h) {
    sinkLock.lock();
    FrameSender target;
    try {
      target = sink;
    } finally {
      sinkLock.unlock();
    }
    long key = getActiveKey();
    if (target != null && key != 0L) {
        target.sendPacket(data, len, h, (byte) 0, key);
        //使用变量计数，控制期间日志内容
        if (encodeCount == -1) {
          g.b("VC-E", "encode the first piece of camera data");
          CameraReporter.report("media", "encode the first piece of camera data");
          encodeCount = 0;
        } else {
          encodeCount++;
          if (encodeCount > 200) {
            g.b("VC-E", "encode 200 piece of camera data");
            CameraReporter.report("media", "encode 200 piece of camera data");
            encodeCount = 0;
          }
        }
    }
  }

  /**
   * While paused, the frame is dropped before encoding. In test mode the buffer goes back to the
   * draw pool instead of the render queue.
   */
  public void pushFrame(byte[] data, int length, int timestamp, int codec, int flums, boolean audio) {
    try {
      if (paused) {
        return;
      }
      encodeFrame(data, length, timestamp, codec, flums, audio);
      if (OpenSdk.isTestMode()) {
        DataPool.getInstance().release("pool_key_data_draw_" + getActiveKey(), data);
      } else {
        sendFrameToCache(data, length, codec, flums, audio);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void addKey(long key) {
    keysLock.lock();
    try {
      // Keeps keys free of duplicates.
      if (!keys.contains(key)) {
        keys.add(key);
      }
    } finally {
      keysLock.unlock();
    }
  }

  /**
   * Builds a copy under keysLock, so callers can iterate without holding the lock. A key is kept
   * when its g.c value equals groupId.
   */
  public LinkedList<Long> findKeysByGroup(long groupId) {
    LinkedList<Long> collection = new LinkedList<>();
    keysLock.lock();
    long packed;
    try {
      Iterator<Long> iterator = keys.iterator();
      while (iterator.hasNext()) {
        packed = iterator.next();
        if (g.c(packed) == groupId) {
          collection.add(packed);
        }
      }
    } finally {
      keysLock.unlock();
    }
    return collection;
  }

  public void setRenderMode(long key, int what) {
    FrameQueue adapter = getRenderAdapter(key);
    if (adapter != null) {
      adapter.queueWhat(what);
    }
  }

  /**
   * 0 pauses and any other value resumes. The return value is -5536 in both cases.
   */
  public int setPaused(int value) {
    if (value == 0) {
      paused = true;
    } else {
      paused = false;
    }
    return -5536;
  }

  /**
   * The two type checks are independent: 8388608 sets each group adapter's paused state from flags
   * == 0, and 4194304 sets its ready state from g.g(flags) == 0. Keys whose g.e value is 15 are
   * skipped, and the result is always 0.
   */
  public int applyRenderFlags(long handle, int type, int flags) {
    if (8388608 == type) {
      LinkedList<Long> keys = findKeysByGroup(handle);
      Long key;
      for (int i = 0; i < keys.size(); ++i) {
        key = keys.get(i);
        if (key != null && g.e(key) != 15) {
          FrameQueue adapter = getRenderAdapter(key);
          if (adapter != null) {
            adapter.setPaused(flags == 0);
          }
        }
      }
    }
    if (4194304 == type) {
      LinkedList<Long> keys = findKeysByGroup(handle);
      Long key;
      for (int i = 0; i < keys.size(); ++i) {
        key = keys.get(i);
        if (key != null && g.e(key) != 15) {
          FrameQueue adapter = getRenderAdapter(key);
          if (adapter != null) {
            adapter.setReady(g.g(flags) == 0);
          }
        }
      }
    }
    return 0;
  }

  public FrameQueue getAdapterBySource(long sourceId, byte source) {
    return getRenderAdapter(g.a(sourceId, (byte) 1, source));
  }

  /**
   * Throws on a null sink. The active key is built from the sink's timestamp, gets a key and
   * adapter, and a check is scheduled with a 1000 delay argument.
   */
  public int attachSink(FrameSender sink, boolean renderEnabled) {
    if (sink == null) {
      throw new NullPointerException("IVideoCaptureSink can't be null !");
    }
    this.sink = sink;
    long key = g.a(sink.getTimestamp(), (byte) 1, (byte) 0);
    keysLock.lock();
    try {
      activeKey = key;
    } finally {
      keysLock.unlock();
    }
    addKey(key);
    addAdapter(key, renderEnabled, false);
    retryTask = TaskScheduler.schedule(new Runnable() {
      @Override
      public void run() {
        //重新提交卡住的任务
        int i;
        tasksLock.lock();
        try {
          for (i = 0; i < decodeTasks.size(); ++i) {
            DecodeTask task = decodeTasks.get(i);
            if (task.isStalled()) {
              g.b("VC-D", "Decode Task queue failed, retry now");
              CameraReporter.report("media", "Decode Task queue failed, retry now");
              ThreadPool.execute(task);
            }
          }
        } finally {
          tasksLock.unlock();
        }
        encoderLock.lock();
        try {
          if (encoder != null && encoder.isIdle()) {
            g.b("VC-E", "Encode Task queue failed, retry now");
            CameraReporter.report("media", "Encode Task queue failed, retry now");
            ThreadPool.execute(encoder);
          }
        } finally {
          encoderLock.unlock();
        }
      }
    }, 1000);
    return 0;
  }

  /**
   * An id that already has a queue reuses it without touching reference counts. Otherwise the task
   * with the smallest positive count is picked, and zero or null entries are pruned along the way.
   */
  public void addDecoder(long id, boolean renderEnabled, boolean waitKeyFrame) {
    g.b("VC-D", "try add decoder");
    addAdapter(id, renderEnabled, waitKeyFrame);
    Message msg = new Message();
    msg.what = 300;
    BaseQueue queue = getDecoder(id);
    if (queue == null) {
      g.b("VC-D", "bind decode to task with load " + loadLevel);
      String assignTask;
      short assignRefCount = 0;
      taskRefLock.lock();
      try {
        // No tasks yet: start one and bind this id as its first reference.
        if (taskRefCounts.isEmpty()) {
          assignTask = queueDecodeTask();
          taskRefCounts.put(assignTask, (short) 1);
        } else {
          assignTask = "";
          Iterator<Map.Entry<String, Short>> iterator = taskRefCounts.entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry<String, Short> entry = iterator.next();
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
              iterator.remove();
              continue;
            }
            String key = entry.getKey();
            Short value = entry.getValue();
            if (value == 0) {
              iterator.remove();
              continue;
            } else {
              if (assignRefCount == 0 || assignRefCount > value) {
                assignRefCount = value;
                assignTask = key;
              }
            }
          }
          // Joins the least-loaded task if it is below loadLevel. With loadLevel 2 and counts
          // {A:2, B:1}, B becomes 2; with {A:2, B:2} a new task starts at 1. The != 0 test covers
          // the case where every entry was pruned and assignTask is still empty.
          if (assignRefCount < loadLevel && assignRefCount != 0) {
            assignRefCount++;
          } else {
            assignTask = queueDecodeTask();
            assignRefCount = 1;
          }
          taskRefCounts.put(assignTask, assignRefCount);
        }
      } finally {
        taskRefLock.unlock();
      }
      queue = new BaseQueue(assignTask);
      g.b("VC-D", "add decoder confirm");
    }
    // Old frames are cleared before message 300 is posted, so the new decoder starts from fresh
    // input.
    queue.clearFrames();
    queue.addMessage(msg);
    decodersLock.lock();
    try {
      decoders.put(id, queue);
    } finally {
      decodersLock.unlock();
    }
  }

  /**
   * Only posts message 301. The decode task later unbinds the queue and drops the reference. Does
   * nothing when the id has no queue.
   */
  public void removeDecoder(long id) {
    g.b("VC-D", "try remove decoder");
    removeAdapter(id);
    Message msg = new Message();
    msg.what = 301;
    BaseQueue queue = getDecoder(id);
    if (queue != null) {
      queue.clearFrames();
      queue.addMessage(msg);
      g.b("VC-D", "remove decoder confirm");
    }
  }

  /**
   * Drops queued frames and asks the serving task to rebuild the decoder; the adapter is left
   * alone.
   */
  public void recreateDecoder(long id) {
    Message msg = new Message();
    msg.what = 302;
    BaseQueue queue = getDecoder(id);
    if (queue != null) {
      queue.clearFrames();
      queue.addMessage(msg);
    }
  }

  /**
   * Replaces any existing FrameQueue for the id. Ids whose g.e value is 15 get both
   * setPaused(false) and setReady(false); the waitKeyFrame argument feeds setReady, while the
   * stored per-id flag is set to true. The draw pool is then removed and re-reserved for the id.
   */
  private void addAdapter(long id, boolean enabled, boolean waitKeyFrame) {
    g.b("VC-D", "add render adapter for " + g.h(id));
    removeRenderAdapter(id);
    FrameQueue adapter = new FrameQueue(id, VideoPipeline.this);
    adapter.setPaused(g.e(id) != 15 && enabled);
    adapter.setReady(g.e(id) != 15 && waitKeyFrame);
    adaptersLock.lock();
    try {
      adapters.put(id, adapter);
    } finally {
      adaptersLock.unlock();
    }
    putWaitKeyFrame(id, true);
    addKey(id);
    //重新绑定数据池数据
    DataPool.getInstance().remove("pool_key_data_draw_" + id);
    DataPool.getInstance().reserve("pool_key_data_draw_" + id, 3, 0, true);
  }

  private void removeAdapter(long id) {
    g.b("VC-D", "remove render adapter for " + g.h(id));
    // The active key's adapter is never removed here.
    if (id == getActiveKey()) {
      return;
    }
    removeKey(id);
    removeRenderAdapter(id);
    waitKeyFrameLock.lock();
    try {
      waitKeyFrame.remove(id);
    } finally {
      waitKeyFrameLock.unlock();
    }
    DataPool.getInstance().remove("pool_key_data_draw_" + id);
  }

  private void removeKey(long key) {
    keysLock.lock();
    try {
      keys.remove(key);
    } finally {
      keysLock.unlock();
    }
  }

  private void removeRenderAdapter(long key) {
    adaptersLock.lock();
    try {
      adapters.remove(key);
    } finally {
      adaptersLock.unlock();
    }
  }

  private FrameQueue getRenderAdapter(long key) {
    adaptersLock.lock();
    try {
      return adapters.get(key);
    } finally {
      adaptersLock.unlock();
    }
  }

  /**
   * Defaults to true, so an id without an entry still has frames taken by the decode loop.
   */
  private boolean isWaitKeyFrame(long key) {
    boolean drawable;
    waitKeyFrameLock.lock();
    try {
      Boolean waitDraw = waitKeyFrame.get(key);
      if (waitDraw == null) {
        drawable = true;
      } else {
        drawable = waitDraw;
      }
    } finally {
      waitKeyFrameLock.unlock();
    }
    return drawable;
  }

  public void setWaitKeyFrame(long id, boolean drawable) {
    putWaitKeyFrame(id, drawable);
  }

  private long getActiveKey() {
    long key;
    keysLock.lock();
    try {
      key = activeKey;
    } finally {
      keysLock.unlock();
    }
    return key;
  }

  /**
   * Cancelled tasks leave their loops after the current pass and release their own decoders.
   */
  private void clearDecodeTasks() {
    g.b("VC-D", "remove all decode task");
    tasksLock.lock();
    try {
      Iterator<DecodeTask> iterator = decodeTasks.iterator();
      while (iterator.hasNext()) {
        DecodeTask task = iterator.next();
        if (task == null) {
          iterator.remove();
          continue;
        }
        task.cancel();
        iterator.remove();
      }
    } finally {
      tasksLock.unlock();
    }
  }

  /**
   * The task is started before it is recorded. Its toString is the name that queues and reference
   * counts refer to.
   */
  private String queueDecodeTask() {
    tasksLock.lock();
    try {
      DecodeTask task = new DecodeTask();
      ThreadPool.execute(task);
      decodeTasks.add(task);
      g.b("VC-D", "queue new decode task");
      return task.toString();
    } finally {
      tasksLock.unlock();
    }
  }

  /**
   * Drops one reference: a count of 2 becomes 1 and is kept, while 1 becomes 0, removes the entry
   * and cancels every task with that name. Called from the decode loop itself, so a task can
   * cancel itself.
   */
  private void releaseTaskRef(String task) {
    boolean needRemove = false;
    if (TextUtils.isEmpty(task)) {
      return;
    }
    taskRefLock.lock();
    try {
      if (taskRefCounts.containsKey(task)) {
        Short ref = taskRefCounts.get(task);
        short value = ref != null && ref > 0 ? (short) (ref - 1) : 0;
        if (value == 0) {
          taskRefCounts.remove(task);
          needRemove = true;
        } else {
          taskRefCounts.put(task, value);
        }
      }
    } finally {
      taskRefLock.unlock();
    }
    if (!needRemove || TextUtils.isEmpty(task)) {
      return;
    }
    tasksLock.lock();
    try {
      Iterator<DecodeTask> iterator = decodeTasks.iterator();
      while (iterator.hasNext()) {
        DecodeTask t = iterator.next();
        if (t == null) {
          iterator.remove();
          continue;
        }
        if (task.equals(t.toString())) {
          t.cancel();
          iterator.remove();
          g.b("VC-D", "quit decode task: " + t.toString());
        }
      }
    } finally {
      tasksLock.unlock();
    }
  }


  /**
   * Three steps in order: stop if not running, consume the one-shot ready gate, then make sure an
   * encoder is running. shouldReset is true when the audio argument is set or a new encoder was
   * just started.
   */
  private void encodeFrame(byte[] data, int length, int timestamp, int codec, int flums, boolean audio) {
    boolean shouldReset = audio;

    boolean isRunning;
    runningLock.lock();
    try {
      isRunning = running;
    } finally {
      runningLock.unlock();
    }
    if (!isRunning) {
      releaseEncoder();
      return;
    }

    readyLock.lock();
    try {
      if (!decodeReady) {
        return;
      } else {
        decodeReady = false;
      }
    } finally {
      readyLock.unlock();
    }
    EncodeTask task;
    encoderLock.lock();
    try {
      if (encoder == null || !encoder.isRunning()) {
        encoder = new EncodeTask(0L, 2, this);
        ThreadPool.execute(encoder);
        shouldReset = true;
      }
      task = encoder;
    } finally {
      encoderLock.unlock();
    }
    if (task == null) {
      return;
    }
    // The frame is copied into the encoder's cached buffer, so the caller's array is not queued
    // itself.
    byte[] dstBuffer = task.getCachedData(length);
    System.arraycopy(data, 0, dstBuffer, 0, data.length);
    Frame frame = new Frame(dstBuffer, length, timestamp, codec, flums, shouldReset, false);
    task.enqueue(frame);
  }

  private void releaseEncoder() {
    encoderLock.lock();
    try {
      if (encoder != null) {
        encoder.stop();
        encoder = null;
      }
    } finally {
      encoderLock.unlock();
    }
  }

  @Override
  public void deliver(long id, MediaFrame frame) {
    FrameQueue adapter = getRenderAdapter(id);
    if (adapter != null) {
      adapter.pushFrame(id, frame, false, false);
    }
  }

  /**
   * The first frame, or one flagged as key, resets frameIndex and sets lastFrameTimeMs to now, so
   * its gap adds 0. elapsedMs is never reset: with elapsedMs 500, a key frame at 1000 keeps 500,
   * and a frame at 1040 makes it 540.
   */
  private void sendFrameToCache(byte[] data, int length, int timestamp, int codec, boolean keyFrame) {
    long timeMs = System.currentTimeMillis();

    if (firstFrame || keyFrame) {
      firstFrame = false;
      lastFrameTimeMs = timeMs;
      frameIndex = 0;
    }

    elapsedMs += (int) (timeMs - lastFrameTimeMs);
    lastFrameTimeMs = timeMs;

    long key = getActiveKey();
    FrameQueue adapter = getRenderAdapter(key);
    if (adapter != null) {
      // Header fields are filled as coded: frameType 3, codec holds frameIndex, length holds
      // elapsedMs, sequence holds the timestamp parameter, flags holds the codec parameter,
      // timestamp holds length, and keyFrame is true.
      FrameHeader realHeader = new FrameHeader();
      realHeader.frameType = 3;
      realHeader.codec = frameIndex;
      realHeader.length = elapsedMs;
      realHeader.keyFrame = true;
      realHeader.sequence = (short) timestamp;
      realHeader.flags = (short) codec;
      realHeader.timestamp = length;
      MediaFrame frame = new MediaFrame();
      frame.data = data;
      frame.header = realHeader;
      frame.size = length;
      adapter.pushFrame(key, frame, false, true);
      frameIndex++;
    } else {
      // No adapter for the active key: the buffer goes back to the draw pool.
      DataPool.getInstance().release("pool_key_data_draw_" + key, data);
    }
  }

  private void putWaitKeyFrame(long id, boolean value) {
    waitKeyFrameLock.lock();
    try {
      waitKeyFrame.put(id, value);
    } finally {
      waitKeyFrameLock.unlock();
    }
  }

  private BaseQueue getDecoder(long key) {
    decodersLock.lock();
    try {
      return decoders.get(key);
    } finally {
      decodersLock.unlock();
    }
  }


  /**
   * Entries with a null queue are pruned while collecting. Ids are matched by the queue's name
   * equal to the task name.
   */
  private void collectDecoderKeys(String task, LinkedList<Long> collection) {
    if (collection == null) {
      collection = new LinkedList<>();
    }
    collection.clear();
    decodersLock.lock();
    try {
      Iterator<Map.Entry<Long, BaseQueue>> iterator = decoders.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Long, BaseQueue> entry = iterator.next();
        if (entry.getValue() == null) {
          iterator.remove();
          continue;
        }
        if (entry.getValue().name.equals(task)) {
          collection.add(entry.getKey());
        }
      }
    } finally {
      decodersLock.unlock();
    }
  }

  /**
   * Wraps the packet and queues it with its key-frame flag for the task serving this id. When the
   * id has no queue the packet is only logged, not queued.
   */
  public void onH264Data(byte[] data, int length, long id, FrameHeader frameHeader) {
    MediaFrame frame = new MediaFrame();
    frame.header = frameHeader;
    frame.data = data;
    frame.size = length;
    BaseQueue queue = getDecoder(id);
    if (queue != null) {
      if (h264Count == -1) {
        g.b("VC-D", "receive the first piece of 264 data");
        CameraReporter.report("media", "receive the first piece of 264 data");
        h264Count = 0;
      } else {
        h264Count++;
        if (h264Count > 200) {
          g.b("VC-D", "receive 200 piece of 264 data");
          CameraReporter.report("media", "receive 200 piece of 264 data");
          h264Count = 0;
        }
      }
      queue.pushFrame(id, frame, frameHeader.keyFrame, false);
    } else {
      g.b("VC-D", "there is no adapter to receive h264 data, must be released!");
    }
  }

}
