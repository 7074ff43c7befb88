package com.renrira.ssms.student.model;

/**
 * A homework attachment as the student sees it. source "youtube" means link is the video link;
 * "file" means the file is described by file.
 */
public class HomeworkAttachment {
    private String source;
    private String link;
    private String title;
    private Resource file;

    public String getSource() {
        return source;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public Resource getFile() {
        return file;
    }

    public static class Resource {
        private long pk;
        private String ctype;
        private String original_file_name;
        private String url;
        private String size;

        public long getPk() {
            return pk;
        }

        public String getCtype() {
            return ctype;
        }

        public String getOriginal_file_name() {
            return original_file_name;
        }

        public String getUrl() {
            return url;
        }
    }
}
