package upload;

/**
 * One medium to upload: the base64 image64, or else the file at path, is PUT to url.
 */
public class UploadItem {
    // livePhoto, liveVideo or an action name
    public String type;
    public String url;
    public String image64;
    public String path;
}
