package handler;

import joca.Joca;

import unnamed.CommandListener;

public final class Media$1 implements Runnable {
    private final Media media;
    
        public Media$1(Media media, String string) {
            this.media = media;
            new Thread(this).start();
        }

        public final void run() {
            try {
              media.result.data = Media.getVideoControl(media).getSnapshot(media.format);
              media.layout();
              Media.setSnapshotTask(media, null);
              media.listener.onCommand(CommandListener.okCommand, null);
            } catch (Exception e) {
              media.layout();
              Joca.showError(e, true);
              Media.setSnapshotTask(media, null);
            }
        }
    }
