/*
 * Exceptions that carry a dialog title and an HTML message for the user. getMessage is routed
 * through getUserMessage. getUserMessage returns the text passed to the superclass when that text
 * is non-empty, and otherwise builds the text through the subclass's getUserMessage_. Each nested
 * subclass has two constructors. One takes a ready message and a cause and uses that text as
 * given. The other takes structured details and passes an empty message, so the HTML is built from
 * its fields on demand.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.List;

/**
 * Exceptions that can be thrown by the database service
 */
@SuppressWarnings({"ThrowableInstanceNeverThrown", "unused"})
public abstract class DatabaseServiceWithTitleException extends DatabaseServiceException {
    // Shown as the dialog title by GeneiousAdminAction when this exception reaches the user.
    private String title;

    public DatabaseServiceWithTitleException(String message, Throwable cause, String title) {
        super(cause, message, false);
        this.title = title;
    }

    // Passes an empty message so that getUserMessage falls through to getUserMessage_ and builds
    // the text from the subclass's fields.
    public DatabaseServiceWithTitleException(String title) {
        super("", false);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        // Overridden so that any code reading getMessage, such as generic error reporting, gets
        // the same user-facing text as the dialog.
        return getUserMessage();
    }

    /**
     * Returns a user friendly message to explain the error.
     *
     * If super.getMessage() is not null or empty it will return this rather than calling {@link #getUserMessage_()}
     * @return A user friendly message describing the exception
     */
    public String getUserMessage() {
        String message = super.getMessage();
        // A null and an empty message are treated alike, and both defer to the subclass-built
        // text.
        if(message == null || message.isEmpty()) {
            return getUserMessage_();
        }
        return message;
    }

    /**
     * @return the "real" message for this exception with the user context taken into account
     */
    public abstract String getUserMessage_();

    public static class CantRemoveUserDatabaseServiceException extends DatabaseServiceWithTitleException {

        private List<String> users;
        private String group;

        public CantRemoveUserDatabaseServiceException(String message, Throwable cause) {
            // The title is picked by searching the message for "users". A message such as "...the
            // users a, b..." gives the plural title, and anything else gives the singular one.
            super(message, cause, message.contains("users") ? "Can’t Remove Users" : "Can’t Remove User");
        }

        public CantRemoveUserDatabaseServiceException(List<String> users, String group) {
            // A list of two or more users gives the plural title. A list of one user, or an empty
            // list, gives the singular title.
            super(users.size() > 1 ? "Can’t Remove Users" : "Can’t Remove User");
            this.users = users;
            this.group = group;
        }

        @Override
        public String getUserMessage_() {
            StringBuilder message = new StringBuilder();
            message.append("<html>");
            // The text depends on the user count. Exactly one user is named. Two to five users are
            // joined with commas, so a, b and c become "a, b, c". Six or more users get a generic
            // line.
            if(users.size() == 1) {
                message.append("<b>Can’t remove the user ").append("<i>").append(users.get(0)).append("</i>.</b>");
            } else {
                if(users.size() <= 5) {
                    message.append("<b>Can’t remove the users ").append("<i>").append(StringUtilities.join(", ", users)).append("</i>.</b>");
                } else {
                    message.append("<b>Can’t remove selected users.</b>");
                }
            }
            message.append("</br></br>");
            // Only the single-user case names the group. With several users, the text points to
            // each user's private group instead.
            if(users.size() == 1) {
                message.append("<p>Remove all folders from the group ").append("<i>").append(group).append("</i> ").append("and try again.");
            } else {
                message.append("<p>Remove all folders from their private groups and try again.</p>");
            }
            message.append("</html>");
            return message.toString();
        }
    }


    // Raised when a folder's group can't be changed. The title is the same for both constructors.
    public static class CantChangeGroupOfFolderDatabaseServiceException extends DatabaseServiceWithTitleException {

        private String folder;

        public CantChangeGroupOfFolderDatabaseServiceException(String message, Throwable cause) {
            super(message, cause, "Can’t Change Group of Folder");
        }

        public CantChangeGroupOfFolderDatabaseServiceException(String folder) {
            super("Can’t Change Group of Folder");
            this.folder = folder;
        }

        @Override
        public String getUserMessage_() {
            StringBuilder message = new StringBuilder();
            message.append("<html>");

            // The folder text is inserted as HTML without escaping, so markup characters in the
            // name would affect rendering.
            message.append("<b>Can’t change the group of folder <i>").append(folder).append("</i>").append(".</b>");
            message.append("</br></br>");
            message.append("<p>You need permission to change the group of all subfolders of this folder to change its group.</p>");
            message.append("</html>");
            return message.toString();
        }
    }


    // Has no fields, so the structured form always produces the same fixed explanation.
    public static class CantRemoveGroupsDatabaseServiceException extends DatabaseServiceWithTitleException {
        public CantRemoveGroupsDatabaseServiceException(String message, Throwable cause) {
            super(message, cause, "Can’t Remove Groups");
        }

        public CantRemoveGroupsDatabaseServiceException() {
            super("Can’t Remove Groups");
        }

        @Override
        public String getUserMessage_() {
            StringBuilder message = new StringBuilder();
            message.append("<html>");

            message.append("<b>There are no groups which can be removed.</b>");
            message.append("</br></br>");
            message.append("<p>This might be because the group you want to remove has folders in it, or you don’t have permission to remove any groups.  Make sure any groups you want to remove don’t have any folders in them and try again.</p>");
            message.append("</html>");
            return message.toString();
        }
    }

    // Raised when a folder name clashes with an existing folder that the user cannot see.
    public static class CantCreateFolderDatabaseServiceException extends DatabaseServiceWithTitleException {

        public CantCreateFolderDatabaseServiceException(String message, Throwable cause) {
            super(message, cause, "Can’t Create Folder");
        }

        /**
         * Set only by the single-argument constructor, and read by getUserMessage_ when no message
         * was supplied.
         */
        private String folderName;

        public CantCreateFolderDatabaseServiceException(String folderName) {
            super("Can’t Create Folder");
            this.folderName = folderName;
        }


        @Override
        public String getUserMessage_() {
            StringBuilder message = new StringBuilder();
            message.append("<html>");

            message.append("<b>Can’t create a folder with name ").append("<i>").append(folderName).append("</i>").append(".</b>");
            message.append("</br></br>");
            message.append("<p>A folder already exists with that name, which you do not have permission to view.</p>");
            message.append("</html>");
            return message.toString();
        }
    }
}
