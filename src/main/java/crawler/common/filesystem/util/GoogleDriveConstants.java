/*
 * Holds shared constants for the Drive connector. These include TypeToken-derived Type objects for
 * the four signature classes, request strings for the Directory and Drive APIs, and Drive MIME and
 * permission type names. It also holds names of indexed document fields, task names and Solr field
 * names. The class cannot be instantiated, and FILE_FIELDS_TO_FETCH_SET is derived by splitting
 * FILE_FIELDS_TO_FETCH on commas.
 */
package crawler.common.filesystem.util;

import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;

import crawler.common.filesystem.signature.GoogleDriveChangeSignature;
import crawler.common.filesystem.signature.GoogleDrivePaginationSignature;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.signature.GoogleDriveUserAccountSignature;

import java.lang.reflect.Type;
import java.util.HashSet;

public class GoogleDriveConstants {

  /**
   * Private, so the class serves only as a holder of static values.
   */
  private GoogleDriveConstants() {
  }

  //signatures
  public static Type SIGNATURE_TYPE = new TypeToken<GoogleDriveSignature>()
  {
  }.getType();
  /**
   * As with SIGNATURE_TYPE above, the anonymous TypeToken subclass captures its type argument at
   * runtime, and getType returns it as a java.lang.reflect.Type.
   */
  public static Type PAGINATION_SIGNATURE_TYPE = new TypeToken<GoogleDrivePaginationSignature>()
  {
  }.getType();
  public static Type CHANGE_SIGNATURE_TYPE = new TypeToken<GoogleDriveChangeSignature>()
  {
  }.getType();
  public static Type USER_ACCOUNT_SIGNATURE_TYPE = new TypeToken<GoogleDriveUserAccountSignature>()
  {
  }.getType();

  /**
   * In the Directory API, my_customer stands for the account of the authenticated caller, and
   * USER_FIELDS limits a user list response to each user's primaryEmail and the next page token.
   */
  public static final String MY_CUSTOMER = "my_customer";
  public static final String USER_FIELDS = "users/primaryEmail,nextPageToken";

  // file system IDs
  public static final String ROOT = "root";

  /**
   * Joins two values with a pipe; String.format(ID_FORMAT, "a", "b") gives "a|b".
   */
  public static final String ID_FORMAT = "%s|%s";
  public static final String USER_PREFIX = ":user:";

  //format for default web_view_link
  public static final String WEB_FILE_URL_FORMAT = "https://drive.google.com/file/d/%s/edit?usp=sharing";

  //document fields
  public static final String LINK_FIELDS_TO_FETCH = "id,owners";
  /**
   * Drive field selector with no spaces, so splitting on commas below yields exact names such as
   * mimeType and parents.
   */
  public static final String FILE_FIELDS_TO_FETCH =
      "id,createdTime,modifiedTime,size,name,description,mimeType,owners,permissions,webContentLink,webViewLink,fileExtension,trashed,parents";
  /**
   * GoogleDriveUtil.getExtraFieldsToIndex checks configured extra fields against this set and
   * skips any that are already fetched.
   */
  public static final HashSet<String> FILE_FIELDS_TO_FETCH_SET = Sets.newHashSet(FILE_FIELDS_TO_FETCH.split(","));
  public static final String APPLICATION_NAME = "Ixsadex Fusion Google Drive Connector";

  // mime types
  public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
  /**
   * MIME types Drive gives to its own native file kinds, as opposed to uploaded files.
   */
  public static final String DOCUMENT_MIME_TYPE = "application/vnd.google-apps.document";
  public static final String DRAWING_MIME_TYPE = "application/vnd.google-apps.drawing";
  public static final String FORM_MIME_TYPE = "application/vnd.google-apps.form";
  public static final String PHOTO_MIME_TYPE = "application/vnd.google-apps.photo";
  public static final String PRESENTATION_MIME_TYPE = "application/vnd.google-apps.presentation";
  public static final String SPREADSHEET_MIME_TYPE = "application/vnd.google-apps.spreadsheet";
  public static final String MAP_MIME_TYPE = "application/vnd.google-apps.map";

  // permissions types
  public static final String DOMAIN = "domain";
  /**
   * Values of the type attribute of a Drive permission, naming who the permission is granted to.
   */
  public static final String USER = "user";
  public static final String GROUP = "group";

  /**
   * Standard MIME types of ordinary files: PDF, spreadsheet workbook and PNG image.
   */
  public static final String APPLICATION_PDF = "application/pdf";
  public static final String MICROSOFT_EXCEL_FORMAT = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
  public static final String IMAGE_PNG = "image/png";
  public static final String OWNER_EMAIL = "owner_email";
  public static final String TITLE = "title";
  public static final String FILENAME = "filename";
  public static final String DESCRIPTION = "description";
  public static final String DRIVE_MIME_TYPE = "driveMimeType";
  public static final String MIME_TYPE_DESCRIPTION = "mime_type_description";
  public static final String MIME_TYPE_EXTENSION = "mime_type_extension";
  public static final String WEB_CONTENT_LINK = "web_content_link";
  public static final String WEB_VIEW_LINK = "web_view_link";
  public static final String VIEW_URL = "view_url";
  public static final String MODIFIED_BY = "modified_by_email";
  public static final String TRASHED = "trashed";
  public static final String TRASHED_AT = "trashed_time";
  public static final String PARENT_FOLDERS = "parent_folders_ss";

  //tasks
  public static final String DELETE = "delete";
  public static final String RE_CRAWL = "recrawl";
  public static final String PAGINATION = "pagination";
  public static final String CHANGE = "change";
  public static final String GET_PAGE_TOKEN = "get_page_token";

  public static final String CONTENT_SIGNATURE = "content_signature";
  public static final String OAUTH_ACCOUNT = "oauth_account";

  //SOLR field_names
  public static final String ID = "id";
  public static final String GOOGLE_DRIVE_FIELD_ID = "_lw_google_drive_id";
  /**
   * The suffixes _s, _b and _dt, like _ss on PARENT_FOLDERS, follow the common Solr dynamic-field
   * naming for string, boolean, date and multi-valued string fields.
   */
  public static final String START_PAGE_TOKEN_FIELD = "start_page_token_s";
  public static final String HAS_SERVICE_ACCOUNT_FIELD = "has_service_account_b";
  public static final String DS_ID_FIELD = "data_source_id_s";
  public static final String CREATED_AT_FIELD = "created_at_dt";


  /**
   * controls batch_size in SOLR calls
   */
  public static final int SOLR_REQUEST_BATCH_SIZE = 1000;

}
