/* Stand-in for the host's com.x2dev.utils.FolderUtils: only the members the cust program calls. */
package com.x2dev.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Folder and path helpers.
 */
public class FolderUtils
{
    /**
     * Creates a new folder with a unique name inside <code>parent</code> (the system's temporary
     * folder when <code>parent</code> is null).
     *
     * @param parent File
     * @return the new folder
     * @throws FolderDoesNotExistException if <code>parent</code> is not an existing folder
     * @throws UniqueFolderNotCreatedException if the folder could not be created
     */
    public static File createUniqueFolder(File parent)
            throws FolderDoesNotExistException, UniqueFolderNotCreatedException
    {
        File root = parent == null ? new File(System.getProperty("java.io.tmpdir")) : parent;
        if (!root.isDirectory())
        {
            throw new FolderDoesNotExistException("The folder \"" + root.getAbsolutePath() + "\" does not exist.");
        }
        try
        {
            return Files.createTempDirectory(root.toPath(), "tmp").toFile();
        }
        catch (IOException e)
        {
            throw new UniqueFolderNotCreatedException("No unique folder could be created in \""
                    + root.getAbsolutePath() + "\".", e);
        }
    }

    /**
     * Deletes everything inside <code>folder</code>, and the folder itself when
     * <code>removeFolder</code> is true (links to folders are removed, not followed). Does nothing if
     * the folder does not exist.
     *
     * @param folder File
     * @param removeFolder boolean
     */
    public static void recursiveRemoveDir(File folder, boolean removeFolder)
    {
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
                {
                    recursiveRemoveDir(child, true);
                }
                else
                {
                    child.delete();
                }
            }
        }
        if (removeFolder)
        {
            folder.delete();
        }
    }

    /**
     * Splits a path at its last separator ('/' or '\\'): the key is the folder part (null when the
     * path has no separator), the value is the file name after the separator.
     *
     * @param path String
     * @return KeyValuePair of folder and file name
     */
    public static KeyValuePair<String, String> getPathElements(String path)
    {
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (index < 0)
        {
            return new KeyValuePair<>(null, path);
        }
        String folder = index == 0 ? path.substring(0, 1) : path.substring(0, index);
        return new KeyValuePair<>(folder, path.substring(index + 1));
    }
}
