package com.quaderio.kicauan_cucak_ijo;

/**
 * Receives, on the main thread, the tags AssetMetadataTask or FileMetadataTask read.
 */
interface FileMetadataCallback {
    void onPostExecute(MetadataBundle bundle);
}
