package com.quatevia.sharkfest.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bundled assets out to the file system. Failures are logged or printed and never thrown to
 * the caller.
 */
public class FileUtility {

    /**
     * Streams the asset in 8 KB chunks, so a large file is never held in memory at once. The
     * destination's parent folder must already exist. Any exception is logged with both paths and
     * swallowed.
     */
    public static void copyFileFromAsset(Context context, String sourceFilePath, String destinationFilePath) {
        try (InputStream inputStream = context.getAssets().open(sourceFilePath);
             OutputStream outputStream = new FileOutputStream(destinationFilePath)) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at end of stream. A short read writes just the len bytes it
            // filled.
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } catch (Exception e) {
            Log.e("Copy Assets", "Exception while copying file " + sourceFilePath + " to " + destinationFilePath);
            e.printStackTrace();
        }
    }

    /**
     * Mirrors www/plugins from the assets into rootPath/plugins, with one folder per plugin.
     */
    public static void copyPluginsFolder(Context context, String rootPath){

        try {
            //Get a list of all the folders inside the plugins directory
            String[] myPluginsFilesRootFolder = context.getAssets().list("www/plugins");
            boolean success = true;

            //Iterating through each folder inside /www/plugins
            for(String pluginFolder: myPluginsFilesRootFolder){

                //Getting the list of files in each plugin folder.
                // Checking how many levels down they are nested. We only consider one level of www
                // i.e If file name has an extension we know that the file is at same level as www
                // Otherwise we know that the file is in another folder
                String[] myFileNames = context.getAssets().list("www/plugins/" + pluginFolder + "/www");
                String splitSeparator = "/";
                // An empty listing means the plugin has no www subfolder. Its files are then taken
                // from the plugin folder itself, and the same separator builds both the source and
                // destination paths.
                if(myFileNames.length == 0){
                    myFileNames = context.getAssets().list("www/plugins/" + pluginFolder);
                    splitSeparator = "/";
                }
                else{
                    splitSeparator = "/www/";
                }

                //Create the target folder for the plugin
                File file = new File(rootPath + "/plugins/" + pluginFolder + splitSeparator);
                success = file.exists() || file.mkdirs();

                if(success){

                    //Copying each individual file inside the plugin directory
                    for(String eachFile: myFileNames){

                        // A name without a dot is taken for a folder. Listing it shows whether it is
                        // one: a file with no extension lists nothing and is copied as a file below.
                        if(!eachFile.contains(".")){
                            //if it does not have an extension, make a directory and continue copying files
                            // to this directory

                            file = new File(rootPath + "/plugins/" + pluginFolder + splitSeparator + eachFile);
                            success = file.exists() || file.mkdirs();

                            if(success){
                                String[] innerFiles = context.getAssets().list("www/plugins/" + pluginFolder + splitSeparator + eachFile);
                                if (innerFiles.length == 0) {
                                    file.delete();
                                } else {
                                    // Every entry of the nested folder is copied into it.
                                    for (String innerFile : innerFiles) {
                                        copyFileFromAsset(context, "www/plugins/" + pluginFolder + splitSeparator + eachFile + "/" + innerFile, rootPath + "/plugins/" + pluginFolder + splitSeparator + eachFile + "/" + innerFile);
                                    }
                                    continue;
                                }
                            }
                            else{
                                //If make directory fails, continue to the next iteration
                                continue;
                            }
                        }


                        copyFileFromAsset(context, "www/plugins/" + pluginFolder + splitSeparator + eachFile, rootPath + "/plugins/" + pluginFolder + splitSeparator + eachFile);

                    }

                    // success is set afresh for each folder above, so a failed mkdirs for one
                    // plugin does not stop the next plugin from being copied.
                    success = true; //Reset this to true before entering the next loop
                }

            }
        }catch (IOException e) {
            e.printStackTrace();
        }



    }
}
