/*
 * Connects a crawler's file-system interface to Google Drive: it resolves items, lists folders,
 * reads content and builds metadata, and it drives incremental crawling from Drive change tokens
 * kept in a Solr collection. Most calls go through getItem, which retries, caches item metadata by
 * item ID and supplies path checks, listings, reads and metadata. Listing begins at a virtual root
 * that becomes the directory's users when service-account settings are present, then each user's
 * folders. Incremental work travels as JSON signatures: stored tokens become pagination links,
 * change pages become delete or change links, and change links are kept only under a start link.
 * init must run first, since it sets the Solr client and the trimmed start links.
 */
package crawler.common.filesystem.impl;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.StartPageToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.type.GoogleDriveDirectoryResponse;

import crawler.common.Content;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.signature.GoogleDriveChangeSignature;
import crawler.common.filesystem.signature.GoogleDrivePaginationSignature;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.signature.GoogleDriveUserAccountSignature;
import crawler.common.filesystem.util.GoogleDriveConstants;
import crawler.common.filesystem.util.GoogleDriveContext;
import crawler.common.filesystem.util.GoogleDriveUtil;
import crawler.common.filesystem.util.GoogleMimeMap;
import crawler.common.util.LRUCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveDelegateImpl implements GoogleDriveDelegate {
    public static final Logger LOG = LoggerFactory.getLogger(GoogleDriveDelegateImpl.class);

    /**
     * Crawl settings read by nearly every method: credentials, start links, MIME filters, trash
     * and diagnostic flags, timeouts and the recrawl collection name.
     */
    private GoogleDriveContext context;
    /**
     * File metadata keyed by the bare Drive item ID, with no owner in the key, bounded to 5000
     * entries and wrapped for use from several threads; close clears it.
     */
    private Map<String, File> itemCache;
    /**
     * Each thread keeps its own bounded map of up to 10 Drive clients keyed by account email, so
     * built clients are reused per account without sharing them across threads.
     */
    private ThreadLocal<LRUCache<String, Drive>> driveCache;
    /**
     * Gson with pretty printing; every signature string passed between crawl tasks is written and
     * read by this instance.
     */
    private Gson mapper;
    /**
     * Client for the recrawl collection that holds one start-page-token record per account; it
     * stays null when init gets a null injector.
     */
    private SolrClient solrClient;
    /**
     * Start links with everything from the first '|' removed, so they compare to the bare item IDs
     * found in Drive parent lists; built in init and read by doGetChange.
     */
    private List<String> fixedStartLinks;


    public GoogleDriveDelegateImpl(GoogleDriveContext context) {
        this.context = context;
        // The LRU map is not thread-safe by itself, hence the synchronized wrapper.
        this.itemCache = Collections.synchronizedMap(new LRUCache<String, File>(5000));
        // ThreadLocal.withInitial builds a fresh 10-entry cache the first time each thread calls
        // get.
        this.driveCache = ThreadLocal.withInitial(() -> new LRUCache<>(10));
        this.mapper = new GsonBuilder().setPrettyPrinting().create();
    }

    @Override
    public void init(Injector injector) {
        // Without an injector there is no Solr client, so the incremental-crawl methods that touch
        // solrClient cannot be used.
        if (injector != null) {
            CollectionManager collectionManager = injector.getInstance(CollectionManager.class);
            SearchClusterComponent searchClusterComponent = injector.getInstance(SearchClusterComponent.class);
            // The recrawl collection is created on demand; a failure to create it is fatal and
            // becomes a RuntimeException.
            if (!collectionManager.getCollection(context.recrawlCollectionName).isPresent()) {
                Collection coll = new Collection(context.recrawlCollectionName, new Date(), "default", -1, null, null);

                try {
                    collectionManager.createCollection(coll);
                } catch (RESTError restError) {
                    throw new RuntimeException("Could not find nor create the collection " + context.recrawlCollectionName);
                }
            }
            // The Solr client is fetched after the collection is known to exist, whether it was
            // found or just created.
            solrClient = searchClusterComponent.getSolrServer(context.recrawlCollectionName);
        }
        // Computed even without an injector so that doGetChange always has trimmed start links to
        // compare against.
        fixedStartLinks = getFixedStartLinks();
    }

    private List<String> getFixedStartLinks() {
        List<String> fixedStartLinks = new ArrayList<>();
        for (String startLink : context.startLinks) {
            if (startLink.contains("|")) {
                String newStartLink = startLink.substring(0, startLink.indexOf("|"));
                fixedStartLinks.add(newStartLink);
                if (context.diagnosticMode) {
                    LOG.info("Original start link: {}, Fixed start link: {}", startLink, newStartLink);
                }
            } else {
                fixedStartLinks.add(startLink);
            }
        }
        return fixedStartLinks;
    }

    /**
     * Gets a list of all users from Google
     * using the Google Admin SDK with service account credentials.
     *
     * @return list of users Emails
     * @throws FSException if there's an error getting user email
     */
    @Override
    public GoogleDriveDirectoryResponse getAllUsersFromGoogleDirectory() throws FSException {
        // Credentials are built for the service account email; with the service-account settings
        // this stands for the directory admin identity used to list users.
        GoogleCredential credential = getGoogleApiCredential(context.serviceAccountEmail);
        Directory directory = new Directory.Builder(
                GoogleDriveUtil.HTTP_TRANSPORT, GoogleDriveUtil.JSON_FACTORY, credential)
                .setApplicationName("Acme Search Google Drive Connector")
                .build();

        // A set, so a user matched by several search queries is stored only once, each as
        // USER_PREFIX plus the primary email.
        Set<String> userIDs = new HashSet<>(100);
        // A single configured value may yield several queries; each is run in turn and the results
        // are merged.
        List<String> searchQueries = GoogleDriveUtil.getSearchQueryList(context.userSearchQuery);

        LOG.info("Getting all users from Google DirectoryItem using" + " - search query/queries: [{}]",
                StringUtils.join(searchQueries.toArray(), ", "));

        // Counts every non-excluded user seen across all queries, duplicates included, so it can
        // exceed the final size of userIDs.
        int usersFoundSoFar = 0;
        for (String searchQuery : searchQueries) {
            int usersFoundThisQuery = 0;
            try {
                // A new list request per query so a page token from one query never carries into
                // the next.
                Directory.Users.List req = listDirectoryUsers(directory);
                // An empty query leaves the request unfiltered, listing every user of the
                // customer.
                if (!StringUtils.isEmpty(searchQuery))
                    req = req.setQuery(searchQuery);

                do {
                    Users users = getNextBatchOfUsers(req);
                    // A response with no fields at all ends paging for this query.
                    if (users.isEmpty()) break;

                    for (User user : users.getUsers()) {
                        // Excluded users are skipped before counting, so they appear in neither
                        // the log counters nor the result.
                        if (isExcludedUser(user.getPrimaryEmail())) continue;
                        if (context.diagnosticMode) {
                            LOG.info("List google users query={}, # user found so far={}, user profile={}",
                                    searchQuery, usersFoundSoFar + 1, user.getPrimaryEmail());
                        }
                        if (!userIDs.contains(GoogleDriveConstants.USER_PREFIX + user.getPrimaryEmail())) {
                            userIDs.add(GoogleDriveConstants.USER_PREFIX + user.getPrimaryEmail());
                        }
                        ++usersFoundThisQuery;
                        ++usersFoundSoFar;
                        // Logs progress once every 1000 users, e.g. at 1000, 2000 and so on.
                        if (usersFoundSoFar % 1000 == 0)
                            LOG.info("Google users fetched So far = {}", usersFoundSoFar);
                    }

                    // The same request object is reused with the next token; a null or empty token
                    // ends the loop below.
                    req.setPageToken(users.getNextPageToken());
                } while (null != req.getPageToken() && !req.getPageToken().isEmpty());

            } catch (IOException e) {
                // Any IOException that escapes the retry helpers stops the whole user scan, not
                // just this query.
                throw new FSException("Couldn't get the first page of users from Google", e);
            }
            LOG.info("SearchQuery {} fetched {} users from Google DirectoryItem", searchQuery, usersFoundThisQuery);
        }

        // An empty result is only logged, and an empty set is still returned to the caller.
        if (userIDs.isEmpty())
            LOG.error("Couldn't find any users in Google to crawl. Check your userSearchQuery?");
        else
            LOG.info(" =========== getAllUsersFromGoogleDirectory complete." +
                    " Fetched {} users from Google DirectoryItem ===========", userIDs.size());

        return new GoogleDriveDirectoryResponse(userIDs, null, true);
    }

    // An exact address of the user exclude list, or a prefix where the entry ends in '*'.
    private boolean isExcludedUser(String email) {
        for (String exclude : context.userExcludes != null ? context.userExcludes : Collections.<String>emptySet()) {
            String entry = exclude.trim();
            if (entry.endsWith("*") ? email.startsWith(entry.substring(0, entry.length() - 1)) : email.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the list request scoped to the caller's own customer and limited to the configured
     * user fields, with the same retry-and-backoff pattern as the calls that execute requests.
     */
    private Directory.Users.List listDirectoryUsers(Directory directory) throws IOException {
        IOException lastEx = null;
        for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
            try {
                return
                        directory.users().list()
                                .setCustomer(GoogleDriveConstants.MY_CUSTOMER)
                                .setFields(GoogleDriveConstants.USER_FIELDS);
            } catch (GoogleJsonResponseException jsonErr) {
                lastEx = jsonErr;
                GoogleDriveUtil.doExponentialBackoff(i, "listDirectoryUsers", jsonErr);
            } catch (IOException ioErr) {
                lastEx = ioErr;
                GoogleDriveUtil.doExponentialBackoff(i, "listDirectoryUsers", ioErr);
            }
        }
        // Reached only when every attempt failed, so lastEx holds the most recent error.
        throw lastEx;
    }

    /**
     * Runs one page request, retrying each failure with exponential backoff up to
     * EXPO_BACKOFF_COUNT attempts, then rethrowing the last error.
     */
    private Users getNextBatchOfUsers(Directory.Users.List req) throws IOException {
        IOException lastEx = null;
        for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
            try {
                return req.execute();
            } catch (GoogleJsonResponseException jsonErr) {
                lastEx = jsonErr;
                GoogleDriveUtil.doExponentialBackoff(i, "get-all-users-request-" + req, jsonErr);
            } catch (IOException ioErr) {
                lastEx = ioErr;
                GoogleDriveUtil.doExponentialBackoff(i, "get-all-users-request-", ioErr);
            }
        }

        throw lastEx;
    }

    /**
     * Lists a folder as seen by the service account email.
     */
    private GoogleDriveDirectoryResponse getDirectoryListingImpl(String directoryPath, String pageToken, Integer limit,
            boolean onlyDirs) throws FSException {
        return getDirectoryListingImpl(directoryPath, context.serviceAccountEmail, pageToken, limit, onlyDirs);
    } // getDirectoryListingImpl

    /**
     * Lists the children of itemID for accountEmail and returns their composite IDs. It runs one
     * Drive query per page, fetching each child again with link fields so its owner can go into
     * the composite ID, and the whole listing is retried with backoff on IOException.
     */
    private GoogleDriveDirectoryResponse getDirectoryListingImpl(String itemID, String accountEmail, String pageToken,
            Integer limit, boolean onlyDirs) throws FSException {
        // The directory check needs the owner-qualified ID so that getItem fetches the item with
        // that owner's session.
        String compositeID = (null == accountEmail) ? itemID : String.format(GoogleDriveConstants.ID_FORMAT, itemID, accountEmail);
        if (!isDirectory(compositeID))
            throw new FSException("'" + compositeID + "' is not a directory");

        // Rebuilt on each retry attempt would be safer, but as written children added before a
        // failed attempt stay in the set and the set removes duplicates on the next try.
        Set<String> listing = new HashSet<>();
        String nextPageToken = null;
        try {
            for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
                try {
                    StringBuilder query = new StringBuilder();
                    // Drive search syntax: every clause below is joined with "and" onto this
                    // parent filter.
                    query.append(String.format("'%s' in parents", itemID));

                    Drive.Files.List req = getGoogleApiSession(accountEmail).files().list();

                    // With onlyDirs only folders are listed and the MIME include and exclude
                    // strings are not applied.
                    if (onlyDirs) {
                        query.append(" and mimeType = 'application/vnd.google-apps.folder'");
                    } else {
                        // The include string wins: when it is set, the exclude string is ignored.
                        if (context.mimeTypeIncludesString != null && !context.mimeTypeIncludesString.isEmpty()) {
                            query.append(" and ").append(context.mimeTypeIncludesString);
                        } else if (context.mimeTypeExcludesString != null && !context.mimeTypeExcludesString.isEmpty()) {
                            query.append(" and ").append(context.mimeTypeExcludesString);
                        }
                        // Drive app shortcuts and script files are always left out of full
                        // listings.
                        query.append(" and not mimeType contains 'application/vnd.google-apps.drive-sdk'");
                        query.append(" and not mimeType contains 'application/vnd.google-apps.script'");
                    }

                    // Trashed items are filtered out unless trash indexing is switched on.
                    if (!context.indexTrash) {
                        query.append(" and trashed = false");
                    }

                    if (!StringUtils.isEmpty(context.additionalItemFilters))
                        query.append(" and ").append(context.additionalItemFilters);

                    if (context.diagnosticMode) {
                        LOG.info("Search query: {}", query.toString());
                    }

                    req.setQ(query.toString());

                    // The limit sets the page size and also caps the loop below; null means the
                    // API's default page size and no cap.
                    if (limit != null)
                        req.setPageSize(limit);

                    // A caller-supplied token resumes listing at that page.
                    if (!StringUtils.isEmpty(pageToken))
                        req.setPageToken(pageToken);

                    boolean continueCollection = true;
                    do {
                        FileList children = req.execute();
                        if (children != null) {
                            for (File child : children.getFiles()) {
                                if (child != null) {
                                    try {
                                        // Each child is fetched again without the cache so its
                                        // owners are known; a child that fails is logged and
                                        // skipped instead of failing the listing.
                                        listing.add(itemToCompositeID(getItem(child.getId(), accountEmail,
                                                GoogleDriveConstants.LINK_FIELDS_TO_FETCH, false, false)));
                                    } catch (Exception e) {
                                        // ignore bad nested items and keep going
                                        LOG.warn("Failed to fetch file from file-listing: {}", child.getId(), e);
                                    }
                                }
                            }

                            req.setPageToken(children.getNextPageToken());
                            // Kept so the response can hand the next page token back to the
                            // caller.
                            nextPageToken = req.getPageToken();
                        } else {
                            LOG.warn(String.format(
                                    "NULL response from Google Drive when listing files for user '%s' at directory path '%s'",
                                    accountEmail, itemID));
                        }

                        // continue looping if there are more results and we haven't hit the limit
                        continueCollection =
                                (limit == null || listing.size() < limit) &&
                                        StringUtils.isEmpty(pageToken) && null != req.getPageToken() &&
                                        req.getPageToken().length() > 0;

                    } while (continueCollection);

                    // A full pass finished without an exception, so no further retry attempts.
                    break;
                } catch (GoogleJsonResponseException gjre) {
                    GoogleDriveUtil.doExponentialBackoff(i, itemID, gjre);
                } catch (IOException ioExc) {
                    GoogleDriveUtil.doExponentialBackoff(i, itemID, ioExc);
                }
            } // end retry for
        } catch (IOException ioe) {
            // IOException escaping the backoff helper after the last attempt becomes an
            // FSException naming the folder.
            throw new FSException("Failed to list directory '" + itemID + "'", ioe);
        }
        return new GoogleDriveDirectoryResponse(listing, nextPageToken, false);
    } // getDirectoryListingImpl

    @Override
    public boolean hasServiceAccount() {
        // All four service-account settings must be present; any null one means OAuth-style access
        // is assumed.
        return null != context.serviceAccountId && null != context.serviceAccountEmail && null
                != context.serviceAccountPrivateKeyFile && null != context.serviceAccountPrivateKeyFilePassword;
    }

    @Override
    public boolean isUser(String path) {
        // User entries produced by the directory scan carry USER_PREFIX, so that prefix marks a
        // virtual per-user folder.
        return path.startsWith(GoogleDriveConstants.USER_PREFIX);
    }

    /**
     * Builds the composite ID from the item ID and one owner email. Owner emails are sorted and
     * the first non-blank one is trimmed and used, so the choice is stable across calls; with no
     * owners or only blank ones the owner part is the empty string.
     */
    private String itemToCompositeID(File item) {
        String ownerEmail = "";
        List<com.google.api.services.drive.model.User> owners = item.getOwners();
        if (null != owners) {
            List<String> ownerEmails = new ArrayList<>(owners.size());
            Iterator<com.google.api.services.drive.model.User> ownerIterator = owners.iterator();

            while (ownerIterator.hasNext()) {
                com.google.api.services.drive.model.User owner = ownerIterator.next();
                ownerEmails.add(owner.getEmailAddress());
            }

            Collections.sort(ownerEmails);
            Iterator<String> emailIterator = ownerEmails.iterator();

            String oe;
            do {
                // Running out of emails while skipping blanks returns the ID with an empty owner.
                if (!emailIterator.hasNext())
                    return String.format(GoogleDriveConstants.ID_FORMAT, item.getId(), ownerEmail);

                oe = emailIterator.next();
            } while (null == oe || oe.trim().isEmpty());

            ownerEmail = oe.trim();
        }
        return String.format(GoogleDriveConstants.ID_FORMAT, item.getId(), ownerEmail);
    }

    private String idToItemID(String id) {
        int sepIdx = id.indexOf("|");
        return sepIdx > 0 ? id.substring(0, sepIdx) : id;
    }

    @Override
    public String idToOwner(String id) {
        int sepIdx = id.indexOf("|");
        return sepIdx > 0 && sepIdx < id.length() - 1 ? id.substring(sepIdx + 1, id.length()) : null;
    }

    /**
     * Fetches an item by composite ID with the full field list and the cache enabled; a missing or
     * blank owner part falls back to the service account email.
     */
    private File getItem(String compositeID, boolean permit404) throws FSException {
        String itemID = idToItemID(compositeID);
        String owner = this.idToOwner(compositeID);
        if (null == owner || owner.trim().isEmpty())
            owner = context.serviceAccountEmail;

        return getItem(itemID, owner, fieldsToFetch(), permit404, true);
    }

    /**
     * Returns the cached item when allowed, otherwise fetches it with the owner's session,
     * retrying with backoff. A 401 token error fails at once. With permit404 a 404 returns null; a
     * null result without permit404 is raised as an IOException and becomes an FSException.
     */
    private File getItem(String id, String owner, String fields, boolean permit404, boolean useCache)
            throws FSException {
        // With useCache false the cache is neither read nor written, so the caller always gets a
        // fresh copy with exactly the requested fields.
        File f = useCache ? itemCache.get(id) : null;

        if (null == f) {
            try {
                for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
                    try {
                        f = getGoogleApiSession(owner).files().get(id).setFields(fields).execute();
                        break;
                    } catch (GoogleJsonResponseException gjre) {
                        GoogleDriveUtil.doExponentialBackoff(i, id, gjre);
                    } catch (IOException ioExc) {
                        if (ioExc instanceof TokenResponseException && ioExc.getMessage().contains("401 Unauthorized")) {
                            throw new FSException(ioExc.getMessage(), ioExc);
                        } else {
                            GoogleDriveUtil.doExponentialBackoff(i, id, ioExc);
                        }
                    }
                } // end retry for

                if (null != f) {
                    // The root alias is never cached, since its resolved item depends on whose
                    // session asked for it.
                    if (useCache && !GoogleDriveConstants.ROOT.equals(id)) {
                        itemCache.put(id, f);
                    }
                } else {
                    if (!permit404)
                        throw new IOException("Null file object returned from Google Drive for '" + id + "'");
                }
            } catch (IOException ioErr) {
                // Only an HTTP 404 escaping the retry loop is turned into null, and only when the
                // caller allows it.
                if (ioErr instanceof HttpResponseException && ((HttpResponseException) ioErr).getStatusCode()
                        == 404 && permit404)
                    return null;

                throw new FSException("Failed to retrieve '" + id + "' from Google Drive", ioErr);
            }
        }
        return f;
    }

    /**
     * Get credentials for Google API requests.
     */
    private GoogleCredential getGoogleApiCredential(String accountEmail) throws FSException {
        // Passes both service-account and OAuth client settings; the utility decides which kind of
        // credential to build from them.
        return GoogleDriveUtil.getGoogleCredentials(
                context.serviceAccountId, accountEmail, context.serviceAccountPrivateKeyFile,
                context.serviceAccountPrivateKeyFilePassword, context.clientID, context.clientSecret,
                context.refreshToken);
    }

    /**
     * Get Google Drive API handle to make the API calls.
     */
    private Drive getGoogleApiSession(String accountEmail) throws FSException {
        // A null email means the service account.
        String emailToUse = (null == accountEmail) ? context.serviceAccountEmail : accountEmail;
        Drive drive = this.driveCache.get().get(emailToUse);
        if (null == drive) {
            // The client carries the credential together with the connect and read timeouts from
            // getRequestInitializer.
            drive = new Drive.Builder(GoogleDriveUtil.HTTP_TRANSPORT, GoogleDriveUtil.JSON_FACTORY,
                    getRequestInitializer(getGoogleApiCredential(accountEmail))).setApplicationName
                    ("Acme Search Google Drive Connector").build();
            this.driveCache.get().put(accountEmail, drive);
        }
        return drive;
    } // end getGoogleApiSession

    /**
     * Collects ACL names of one permission type from the item's permissions: domains only when
     * file discovery is allowed, users by email address and groups by display name. Permissions of
     * other types are skipped, and a null permission list yields an empty list.
     */
    private List<String> googlePermissionsToAclStringList(File f, String permType) {
        List<String> res = new ArrayList<>();
        if (f.getPermissions() != null) {
            for (Permission p : f.getPermissions()) {
                if (null != p.getType() && p.getType().equals(permType)) {
                    String permStr = null;
                    switch (permType) {
                        case GoogleDriveConstants.DOMAIN:
                            if (p.getAllowFileDiscovery()) {
                                permStr = p.getDomain();
                            }
                            break;
                        case GoogleDriveConstants.USER:
                            permStr = p.getEmailAddress();
                            break;
                        case GoogleDriveConstants.GROUP:
                            permStr = p.getDisplayName();
                            break;
                        default:
                            LOG.warn("Unknown permission type: {}", permType);
                            break;
                    } // end type switch

                    if (null != permStr) {
                        res.add(permStr);
                    }
                }
            } // end for
        }
        return res;
    } // end googlePermissionsToAclStringList

    /**
     * Chooses the export format for native Google documents: text documents, drawings, forms and
     * presentations become PDF, spreadsheets the Excel format and photos PNG. Maps and a null MIME
     * type give null; any other native type throws.
     */
    private String getMimeTypeByDoc(File file) throws FSException {
        String mimeType = null;
        if (file.getMimeType() != null) {
            switch (file.getMimeType()) {
            case GoogleDriveConstants.DOCUMENT_MIME_TYPE:
            case GoogleDriveConstants.DRAWING_MIME_TYPE:
            case GoogleDriveConstants.FORM_MIME_TYPE:
            case GoogleDriveConstants.PRESENTATION_MIME_TYPE:
                mimeType = GoogleDriveConstants.APPLICATION_PDF;
                break;
            case GoogleDriveConstants.SPREADSHEET_MIME_TYPE:
                mimeType = GoogleDriveConstants.MICROSOFT_EXCEL_FORMAT;
                break;
            case GoogleDriveConstants.PHOTO_MIME_TYPE:
                mimeType = GoogleDriveConstants.IMAGE_PNG;
                break;
            case GoogleDriveConstants.MAP_MIME_TYPE:
                // maps are left without an export type
                break;
            default:
                throw new FSException("Unable to read() '" + file.getId() + "'; unknown MIME-type: " +
                        file.getMimeType());
            }
        }
        return mimeType;
    } // end getMimeTypeByDoc

    /**
     * Exports a native Google document in the format chosen by getMimeTypeByDoc, using the session
     * of the path's owner and retrying with backoff.
     */
    private ByteArrayOutputStream downloadGoogleDoc(String path, int expoBackoffCount, File file) throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (int i = 0; i < expoBackoffCount; i++) {
            try {
                // Clears partial bytes from a failed attempt so a retry does not append to them.
                outputStream.reset();
                getGoogleApiSession(idToOwner(path)).files().export(file.getId(), getMimeTypeByDoc(file))
                        .executeMediaAndDownloadTo(outputStream);
                if (context.diagnosticMode) {
                    LOG.info(String.format("Downloaded file '%s'; size=%d; type='%s'", file.getId(), file.getSize(),
                            file.getMimeType()));
                }
                return outputStream;
            } catch (GoogleJsonResponseException gjre) {
                GoogleDriveUtil.doExponentialBackoff(i, path, gjre);
            } catch (IOException ioExc) {
                GoogleDriveUtil.doExponentialBackoff(i, path, ioExc);
            }
        }

        return outputStream;
    }

    /**
     * Downloads a regular file's stored bytes with the owner's session, retrying with backoff; the
     * buffer is reset before each attempt for the same reason as in downloadGoogleDoc.
     */
    private ByteArrayOutputStream downloadDoc(String path, int expoBackoffCount, File file) throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (int i = 0; i < expoBackoffCount; i++) {
            try {
                outputStream.reset();
                getGoogleApiSession(idToOwner(path)).files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                if (context.diagnosticMode) {
                    LOG.info(String.format("Downloaded file '%s'; size=%d; type='%s'", file.getId(), file.getSize(),
                            file.getMimeType()));
                }
                return outputStream;
            } catch (GoogleJsonResponseException gjre) {
                GoogleDriveUtil.doExponentialBackoff(i, path, gjre);
            } catch (IOException ioExc) {
                GoogleDriveUtil.doExponentialBackoff(i, path, ioExc);
            }
        }

        return outputStream;
    }

    /**
     * Fetches the item, applies the MIME include and exclude lists, then exports or downloads it.
     * It returns null when the type is filtered out or the item is a form, so callers must handle
     * a null stream.
     */
    private ByteArrayOutputStream getFile(String path, int expoBackoffCount) throws FSException {
        File f = getItem(path, false);
        if (f.getMimeType() != null) {
            // Check allowed/disallowed mimetypes
            boolean ignoreMimeType = (context.mimeTypeIncludes != null &&
                    !context.mimeTypeIncludes.isEmpty()
                    && !context.mimeTypeIncludes.contains(f.getMimeType())) || (
                    context.mimeTypeExcludes != null && !context.mimeTypeExcludes.isEmpty()
                            && context.mimeTypeExcludes.contains(f.getMimeType()));
            if (ignoreMimeType) {
                LOG.info(String.format("Ignoring file %s because it is ignored mime type %s", path, f.getMimeType()));
                return null;
            }
        }

        if (f.getMimeType().equals(GoogleDriveConstants.FORM_MIME_TYPE)) {
            return null;
        }
        // Get file contents
        try {
            // Native Google types cannot be downloaded directly and must be exported; every other
            // type is fetched as stored.
            if (f.getMimeType().startsWith("application/vnd.google-apps.")) {
                return downloadGoogleDoc(path, expoBackoffCount, f);
            } else {
                return downloadDoc(path, expoBackoffCount, f);
            }
        } catch (IOException e) {
            throw new FSException(
                    String.format("IOException from getGoogleApiSession from Google Drive"), e);
        }
    }

    @Override
    public void open() throws FSException {
        try {
            // Fetching the first start link proves the credentials work; it needs at least one
            // start link, and a 404 is allowed so a missing item does not fail the test.
            getItem(context.startLinks.get(0), true);
        } catch (FSException e) {
            throw new FSException("Failed to test access to Google Drive", e);
        }
    }

    @Override
    public String getAbsolutePath(String path) throws FSException {
        // Root and user folders are virtual and stay as given; real items are turned into
        // owner-qualified composite IDs.
        return !GoogleDriveConstants.ROOT.equals(path) && !isUser(path) ? itemToCompositeID(getItem(path, false)) : path;
    }

    @Override
    public boolean exists(String path) throws FSException {
        // A missing item counts as absent instead of raising an error, because getItem is called
        // with permit404.
        return GoogleDriveConstants.ROOT.equals(path) || isUser(path) || null != getItem(path, true);
    }

    @Override
    public String getParent(String path) throws FSException {
        List<String> parents;
        // Only the first parent is returned; root, user folders and items with no parents give
        // null.
        return !GoogleDriveConstants.ROOT.equals(path) && !isUser(path) && null != (parents = getItem(path, false).getParents()) &&
                !parents.isEmpty() ? parents.get(0) : null;
    }

    @Override
    public long getLastModified(String path) throws FSException {
        long lastModified = 0L;
        // Virtual folders report 0; real items report Drive's modified time in epoch milliseconds.
        if (!GoogleDriveConstants.ROOT.equals(path) && !isUser(path)) {
            lastModified = getItem(path, false).getModifiedTime().getValue();
        }

        return lastModified;
    }

    @Override
    public int getLength(String filePath) throws FSException {
        // Drive reports no size for native documents, so a null size and virtual folders both give
        // 0; the long is truncated to int.
        if (!GoogleDriveConstants.ROOT.equals(filePath) && !isUser(filePath)) {
            Long size = getItem(filePath, false).getSize();
            return null == size ? 0 : size.intValue();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isDirectory(String path) throws FSException {
        // Root and user folders always count as folders; otherwise only the Drive folder MIME type
        // does.
        return GoogleDriveConstants.ROOT.equals(path) || isUser(path) || getItem(path, false).getMimeType()
                .equals(GoogleDriveConstants.FOLDER_MIME_TYPE);
    }

    @Override
    public GoogleDriveDirectoryResponse getDirectoryListing(final String directoryPath, String pageToken, Integer limit,
            boolean onlyDirs) throws FSException {
        GoogleDriveDirectoryResponse listing;
        // Dispatch by path kind: root, a start link when service-account settings exist, a user
        // folder, or any other item.
        switch (directoryPath) {
            case GoogleDriveConstants.ROOT:
                // With service-account settings the root expands to the directory's users;
                // otherwise the root is listed with the service account email.
                listing = hasServiceAccount() ? getAllUsersFromGoogleDirectory()
                        : getDirectoryListingImpl(directoryPath, pageToken, limit, onlyDirs);
                break;
            default:
                // A start link is listed only if its owner part names a user currently found in
                // the directory; otherwise an empty listing is returned.
                if (hasServiceAccount() && context.startLinks.contains(directoryPath)) {
                    Set<String> users = getAllUsersFromGoogleDirectory().getDirectories();
                    String userEmail = idToOwner(directoryPath);
                    if (users.contains(GoogleDriveConstants.USER_PREFIX + userEmail)) {
                        listing = getDirectoryListingImpl(idToItemID(directoryPath), idToOwner
                                (directoryPath), pageToken, limit, onlyDirs);
                    } else {
                        listing = new GoogleDriveDirectoryResponse(new HashSet<>(), null, false);
                    }
                } else {
                    // A user folder lists that user's Drive root, the email being the path with
                    // USER_PREFIX removed; any other item is split into item ID and owner.
                    listing = isUser(directoryPath)
                            ? getDirectoryListingImpl(GoogleDriveConstants.ROOT,
                                    directoryPath.replace(GoogleDriveConstants.USER_PREFIX, ""),
                                    pageToken, limit, onlyDirs)
                            : getDirectoryListingImpl(idToItemID(directoryPath), idToOwner(directoryPath),
                                    pageToken,
                                    limit, onlyDirs);
                }
                break;
        }

        return listing;
    } // end getDirectoryListing

    @Override
    public Map<String, FS.Metadata> getMetadata(String id) throws FSException {
        // Real items only: root and user folders get an empty, immutable map.
        if (!GoogleDriveConstants.ROOT.equals(id) && !isUser(id)) {
            File f = getItem(id, false);
            Map<String, FS.Metadata> metadata = new HashMap<>();
            metadata.put(GoogleDriveConstants.GOOGLE_DRIVE_FIELD_ID, new FS.Metadata(f.getId(), String.class));
            List<com.google.api.services.drive.model.User> owners = f.getOwners();
            if (null != owners) {
                List<String> ownerEmails = new ArrayList<>(owners.size());

                for (com.google.api.services.drive.model.User owner : owners) {
                    if (null != owner && null != owner.getEmailAddress()) {
                        ownerEmails.add(owner.getEmailAddress());
                    }
                }

                // owner holds the alphabetically first email, and OWNER_EMAIL the whole sorted
                // list; both are left out when no owner has an email.
                if (!ownerEmails.isEmpty()) {
                    Collections.sort(ownerEmails);
                    metadata.put("owner", new FS.Metadata(ownerEmails.get(0), String.class));
                    metadata.put(GoogleDriveConstants.OWNER_EMAIL, new FS.Metadata(ownerEmails, List.class));
                }
            }

            // ACL lists are added only with security trimming on, as group, user and domain names.
            if (context.securityTrimmingEnabled) {
                metadata.put("acl_group_ss", new FS.Metadata(googlePermissionsToAclStringList
                        (f, GoogleDriveConstants.GROUP), List.class));
                metadata.put("acl_user_ss", new FS.Metadata(googlePermissionsToAclStringList
                        (f, GoogleDriveConstants.USER), List.class));
                metadata.put("acl_domain_ss", new FS.Metadata(googlePermissionsToAclStringList
                        (f, GoogleDriveConstants.DOMAIN), List.class));
            }

            DateTime created = f.getCreatedTime();
            if (null != created) {
                metadata.put("created", new FS.Metadata(created.toStringRfc3339(), String.class));
            }

            String title = f.getName();
            if (null != title) {
                // The Drive name fills both the title and the filename field.
                metadata.put(GoogleDriveConstants.TITLE, new FS.Metadata(title, String.class));
                metadata.put(GoogleDriveConstants.FILENAME, new FS.Metadata(title, String.class));
            }

            String description = f.getDescription();
            if (null != description) {
                metadata.put(GoogleDriveConstants.DESCRIPTION, new FS.Metadata(description, String.class));
            }

            String driveMimeType = f.getMimeType();
            if (null != driveMimeType) {
                metadata.put(GoogleDriveConstants.DRIVE_MIME_TYPE, new FS.Metadata(driveMimeType, String.class));
                // The description and extension fields are added only when GoogleMimeMap knows the
                // Drive MIME type.
                if (GoogleMimeMap.getInstance().getMimeTypeToDescriptionMap().containsKey(driveMimeType)) {
                    metadata.put(GoogleDriveConstants.MIME_TYPE_DESCRIPTION, new FS.Metadata(GoogleMimeMap.getInstance()
                            .getMimeTypeToDescriptionMap().get(driveMimeType), String.class));
                }
                if (GoogleMimeMap.getInstance().getMimeTypeToExtMap().containsKey(driveMimeType)) {
                    metadata.put(GoogleDriveConstants.MIME_TYPE_EXTENSION, new FS.Metadata(GoogleMimeMap.getInstance()
                            .getMimeTypeToExtMap().get(driveMimeType), String.class));
                }
            }

            String webContentLink = f.getWebContentLink();
            if (null != webContentLink) {
                metadata.put(GoogleDriveConstants.WEB_CONTENT_LINK, new FS.Metadata(webContentLink, String.class));
            }

            String webViewLink = f.getWebViewLink();
            if (null != webViewLink) {
                metadata.put(GoogleDriveConstants.WEB_VIEW_LINK, new FS.Metadata(webViewLink, String.class));
            }

            String viewUrl = String.format(GoogleDriveConstants.WEB_FILE_URL_FORMAT, f.getId());
            metadata.put(GoogleDriveConstants.VIEW_URL, new FS.Metadata(viewUrl, String.class));
            // A missing trashed flag counts as false.
            boolean trashed = f.getTrashed() != null ? f.getTrashed() : false;
            metadata.put(GoogleDriveConstants.TRASHED, new FS.Metadata(trashed, Boolean.class));

            metadata.put(GoogleDriveConstants.PARENT_FOLDERS, new FS.Metadata(f.getParents() != null ? f.getParents() :
                    Collections.emptyList(), List.class));

            // Writes owners.0.displayName, owners.0.emailAddress, owners.0.permissionId and so on
            // for each owner, in Drive's order rather than sorted.
            this.addUsersToMetadata(f.getOwners(), metadata, "owners");

            // Extra fields are only present on the item when fieldsToFetch requested them, which
            // is why the cached item fetched with those fields is used here.
            Iterator<String> extraFieldIterator = context.extraFileFieldsToIndex.iterator();
            while (extraFieldIterator.hasNext()) {
                String extraField = extraFieldIterator.next();
                if ("lastModifyingUser".equals(extraField)) {
                    if (null != f.getLastModifyingUser()) {
                        this.addUserToMetadata(metadata, "lastModifyingUser", f.getLastModifyingUser());
                    }
                } else if ("capabilities".equals(extraField)) {
                    metadata.put("capabilities.canAddChildren", new FS.Metadata(f.getCapabilities()
                            .getCanAddChildren(), Boolean.class));
                    metadata.put("capabilities.canComment", new FS.Metadata(f.getCapabilities()
                            .getCanComment(), Boolean.class));
                    metadata.put("capabilities.canCopy", new FS.Metadata(f.getCapabilities()
                            .getCanCopy(), Boolean.class));
                    metadata.put("capabilities.canDelete", new FS.Metadata(f.getCapabilities()
                            .getCanDelete(), Boolean.class));
                    metadata.put("capabilities.canDownload", new FS.Metadata(f.getCapabilities()
                            .getCanDownload(), Boolean.class));
                    metadata.put("capabilities.canEdit", new FS.Metadata(f.getCapabilities()
                            .getCanEdit(), Boolean.class));
                    metadata.put("capabilities.canListChildren", new FS.Metadata(f.getCapabilities()
                            .getCanListChildren(), Boolean.class));
                    metadata.put("capabilities.canMoveItemIntoTeamDrive", new FS.Metadata(f.getCapabilities()
                            .getCanMoveItemIntoTeamDrive(), Boolean.class));
                    metadata.put("capabilities.canReadRevisions", new FS.Metadata(f.getCapabilities()
                            .getCanReadRevisions(), Boolean.class));
                    metadata.put("capabilities.canRemoveChildren", new FS.Metadata(f.getCapabilities()
                            .getCanRemoveChildren(), Boolean.class));
                    metadata.put("capabilities.canRename", new FS.Metadata(f.getCapabilities()
                            .getCanRename(), Boolean.class));
                    metadata.put("capabilities.canShare", new FS.Metadata(f.getCapabilities()
                            .getCanShare(), Boolean.class));
                    metadata.put("capabilities.canTrash", new FS.Metadata(f.getCapabilities()
                            .getCanTrash(), Boolean.class));
                    metadata.put("capabilities.canUntrash", new FS.Metadata(f.getCapabilities()
                            .getCanUntrash(), Boolean.class));
                } else {
                    // Any other extra field is read generically: Booleans stay Boolean, DateTimes
                    // become RFC 3339 strings and all other values are stored as their toString
                    // text; missing values are skipped.
                    Object val = f.get(extraField);
                    if (val != null) {
                        if (val instanceof Boolean) {
                            metadata.put(extraField, new FS.Metadata(val, Boolean.class));
                        } else if (val instanceof DateTime) {
                            metadata.put(extraField, new FS.Metadata(((DateTime) val).toStringRfc3339(), String
                                    .class));
                        } else {
                            metadata.put(extraField, new FS.Metadata(val.toString(), String.class));
                        }
                    }
                }
            }

            if (context.diagnosticMode) {
                LOG.info("Google Drive getMetadata({}) = [title={}, driveMimeType={}, webContentLink={}," +
                        " view_url={}, trash={}]", id, title, driveMimeType, webContentLink, viewUrl, trashed);
            }

            return metadata;
        } else {
            return Collections.emptyMap();
        }
    } // end getMetadata

    /**
     * Adds each user under prefix.index, e.g. the second owner with prefix "owners" lands under
     * "owners.1.displayName", "owners.1.emailAddress" and "owners.1.permissionId"; a null list
     * adds nothing.
     */
    private void addUsersToMetadata(List<com.google.api.services.drive.model.User> users,
            Map<String, FS.Metadata> metadata, String fieldNamePrefix) {
        for (int i = 0; null != users && i < users.size(); ++i) {
            com.google.api.services.drive.model.User user = users.get(i);
            this.addUserToMetadata(metadata, fieldNamePrefix + "." + i, user);
        }

    }

    /**
     * Stores three user attributes under the given prefix; null attribute values are stored as
     * they are.
     */
    private void addUserToMetadata(Map<String, FS.Metadata> metadata, String fieldNamePrefix,
            com.google.api.services.drive.model.User user) {
        metadata.put(fieldNamePrefix + ".displayName", new FS.Metadata(user.getDisplayName(), String.class));
        metadata.put(fieldNamePrefix + ".emailAddress", new FS.Metadata(user.getEmailAddress(), String.class));
        metadata.put(fieldNamePrefix + ".permissionId", new FS.Metadata(user.getPermissionId(), String.class));
    }

    @Override
    public byte[] read(String path) throws FSException
    {
        // The outer loop does the retrying here, so each getFile call makes just one download
        // attempt.
        for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
            ByteArrayOutputStream outputStream = null;
            try {
                outputStream = getFile(path, 1);

                if (outputStream == null) {
                    LOG.warn(String.format("Got a null result from google drive getFile(%s)", path));
                    // A filtered-out or form item reads as an empty byte array rather than an
                    // error.
                    return new byte[0];
                }

                return outputStream.toByteArray();
            } catch (IOException e) {
                GoogleDriveUtil.doExponentialBackoff(i, path, e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // Closing a byte array stream releases nothing, but a failure here is
                        // still turned into an FSException.
                        throw new FSException("IOException when closing google drive HTTP response", e);
                    }
                }
            }
        }
        throw new FSException(String.format("Retries exceeded when trying to get file %s", path));
    }

    @Override
    public InputStream getInputStream(String id) throws FSException {
        try {
            // Unlike read, this passes the full retry count straight to the download.
            final ByteArrayOutputStream outputStream = getFile(id, GoogleDriveUtil.EXPO_BACKOFF_COUNT);
            if (outputStream == null) {
                // Filtered-out items become a short placeholder text stream instead of null.
                return new ByteArrayInputStream("-- No Data --".getBytes("UTF-8"));
            } else {
                return new ByteArrayInputStream(outputStream.toByteArray());
            }
        } catch (IOException e) {
            throw new FSException(String.format("IOException from Google Drive when getContent from file ID %s", id),
                    e);
        }
    }

    @Override
    public void close() throws Exception {
        // Commits pending Solr token updates so records added with commitWithin are persisted when
        // the crawl ends.
        if (null != itemCache)
            itemCache.clear();

        if (solrClient != null)
            solrClient.commit();
    }

    @Override
    public GoogleDriveContext getContext() {
        return context;
    }

    @Override
    public String buildSignature(String task) {
        // The task tells the receiving step what to do; the base signature carries nothing else.
        GoogleDriveSignature signature = new GoogleDriveSignature();
        signature.task = task;
        return mapper.toJson(signature);
    }

    @Override
    public GoogleDriveSignature getSignature(String signature) {
        // A null signature maps to null instead of a Gson call.
        if (signature == null) {
            return null;
        }
        return mapper.fromJson(signature,
                GoogleDriveConstants.SIGNATURE_TYPE);
    }

    /**
     * Records the changed file, the account that saw the change and its parent IDs, so doGetChange
     * can test start-link boundaries without refetching the file.
     */
    private String buildChangeSignature(String task, String fileId, String userEmail, List<String> parents) {
        GoogleDriveChangeSignature changeSignature = new GoogleDriveChangeSignature();
        changeSignature.task = task;
        changeSignature.fileId = fileId;
        changeSignature.userEmail = userEmail;
        changeSignature.parents = parents;
        return mapper.toJson(changeSignature);
    }

    private GoogleDriveChangeSignature getChangeSignature(String signature
    ) {
        return mapper.fromJson(signature,
                GoogleDriveConstants.CHANGE_SIGNATURE_TYPE);
    }

    /**
     * Carries what is needed to list the next page of changes: the stored record ID, whether that
     * ID is a user account, the change page token and the data source ID.
     */
    private String buildPaginationSignature(String task, String id, boolean hasUserAccount, String
            nextPageToken, String dsId) {
        GoogleDrivePaginationSignature signature =
                new GoogleDrivePaginationSignature();
        signature.task = task;
        signature.id = id;
        signature.hasUserAccount = hasUserAccount;
        signature.nextPageToken = nextPageToken;
        signature.dsId = dsId;

        return mapper.toJson(signature);
    }

    private GoogleDrivePaginationSignature getPaginateSignature(String signature
    ) {
        return mapper.fromJson(signature,
                GoogleDriveConstants.PAGINATION_SIGNATURE_TYPE);
    }

    @Override
    public String buildUserAccountSignature(String task, String userEmail) {
        GoogleDriveUserAccountSignature signature = new GoogleDriveUserAccountSignature();
        signature.task = task;
        signature.userEmail = userEmail;
        return mapper.toJson(signature);
    }

    private GoogleDriveUserAccountSignature getUserAccountSignature(String signature) {
        return mapper.fromJson(signature,
                GoogleDriveConstants.USER_ACCOUNT_SIGNATURE_TYPE);
    }

    /**
     * Walks up the parent tree one level per call, returning true as soon as any parent is a start
     * link. Each level gathers the parents of every parent it checks; when a level has none left
     * the answer is false. Parents are fetched with the cache using the user's session.
     */
    private boolean checkBoundaries(List<String> parents, List<String> startLinks, String userEmail) throws
            FSException {
        if (parents.isEmpty()) {
            return false;
        }

        if (context.diagnosticMode) {
            LOG.info("Checking boundaries startLinks: {}, parents: {}", startLinks, parents);
        }

        List<String> topParents = new ArrayList<>();
        for (String parent : parents) {
            if (startLinks.contains(parent)) {
                return true;
            } else {
                File file = getItem(parent, userEmail, fieldsToFetch(), false, true);
                if (file.getParents() != null && file.getParents().size() > 0) {
                    topParents.addAll(file.getParents());
                }
            }
        }

        return checkBoundaries(topParents, startLinks, userEmail);
    }

    /**
     * Joins the fixed field list with each configured extra field, trimmed: extras
     * "lastModifyingUser" and " capabilities" append ",lastModifyingUser,capabilities".
     */
    @NotNull
    private String fieldsToFetch() {
        StringBuilder fileFields = new StringBuilder(GoogleDriveConstants.FILE_FIELDS_TO_FETCH);

        for (String fileField : context.extraFileFieldsToIndex) {
            fileFields.append(",").append(fileField.trim());
        }
        return fileFields.toString();
    }

    @Override
    public Content doIncrementalCrawling(Content content, String dsId) throws Exception {
        GoogleDriveDirectoryResponse newUsers = null;
        // A fresh user list is needed only when crawling from the root with service-account
        // settings, to find users who have no stored token yet.
        if (hasServiceAccount() && context.startLinks.contains(GoogleDriveConstants.ROOT)) {
            newUsers = getAllUsersFromGoogleDirectory();
        }

        // Reads every stored token record of this data source, sorted by ID as cursor paging
        // requires.
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.set("q", "data_source_id_s:" + dsId);
        solrQuery.set("fl", "id,start_page_token_s,has_service_account_b");
        solrQuery.set("rows", GoogleDriveConstants.SOLR_REQUEST_BATCH_SIZE);
        solrQuery.setSort(SolrQuery.SortClause.asc(GoogleDriveConstants.ID));

        String cursorMark = CursorMarkParams.CURSOR_MARK_START;
        AtomicBoolean done = new AtomicBoolean(false);
        // Cursor paging ends when Solr returns the same cursor mark that was sent, meaning no more
        // results.
        while (!done.get()) {
            solrQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
            QueryResponse qr = solrClient.query(solrQuery);
            String nextCursorMark = qr.getNextCursorMark();

            for (SolrDocument solrDocument : qr.getResults()) {
                String id = (String) solrDocument.getFieldValue(GoogleDriveConstants.ID);
                String startPageToken = (String) solrDocument.getFieldValue(GoogleDriveConstants.START_PAGE_TOKEN_FIELD);

                Boolean hasUserAccount = (Boolean) solrDocument.getFieldValue(GoogleDriveConstants.HAS_SERVICE_ACCOUNT_FIELD);
                // Each stored record becomes a pagination task under a random key, starting from
                // its saved change token.
                String signature = buildPaginationSignature(GoogleDriveConstants.PAGINATION, id, hasUserAccount, startPageToken,
                        dsId);
                content.addLinkMap(UUIDUtils.randomId(), signature);

                if (newUsers != null) {
                    // Users that already have a record are removed, so what stays in newUsers are
                    // users seen for the first time.
                    newUsers.getDirectories().remove(GoogleDriveConstants.USER_PREFIX + id);
                }
            }

            if (cursorMark.equals(nextCursorMark)) {
                done.set(true);
            }
            cursorMark = nextCursorMark;
        }

        // The content's own signature becomes a plain root task.
        String rootSignature = buildSignature(GoogleDriveConstants.ROOT);
        content.setSignature(rootSignature);

        // New users added
        if (newUsers != null) {
            // New users are added as plain links so they are crawled in full rather than through
            // changes.
            for (String user : newUsers.getDirectories()) {
                content.addLink(user);
            }
        }

        return content;
    }

    @Override
    public void doResolvePagination(Content content, String stringSignature) throws Exception {
        // Lists one page of Drive changes for the account in the signature, turns each change into
        // a delete or change task, and queues the next page or saves the new start token.
        GoogleDrivePaginationSignature signature = getPaginateSignature(stringSignature);
        String newStartPageToken = null;
        String nextPageToken = signature.nextPageToken;
        for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
            try {
                // For a user-account record the record ID is the email to impersonate; otherwise
                // the service account email is used.
                String userEmail = signature.hasUserAccount ? signature.id : context.serviceAccountEmail;
                ChangeList changeList = getGoogleApiSession(userEmail)
                        .changes()
                        .list(nextPageToken)
                        .setIncludeCorpusRemovals(true)
                        .setIncludeRemoved(true)
                        .setPageSize(context.batchPageSize)
                        .setFields("newStartPageToken, nextPageToken, changes(removed, fileId, file(parents, " +
                                "trashed, mimeType))")
                        .execute();

                for (Change change : changeList.getChanges()) {
                    File file = change.getFile();
                    String fileId = change.getFileId();

                    // A change is a delete when the file was removed, or when it is trashed and
                    // trash is not indexed.
                    boolean delete = change.getRemoved() || (BooleanUtils.isTrue(file.getTrashed()) &&
                            !context.indexTrash); // removed, or trashed while trash is not indexed
                    if (delete) {
                        if (context.diagnosticMode) {
                            LOG.info("Deleted file ID: {}", fileId);
                        }
                        // Delete tasks are keyed by file ID, while change and pagination tasks get
                        // random keys.
                        content.addLinkMap(fileId, buildSignature(GoogleDriveConstants.DELETE));
                    } else if (file.getMimeType().equals(GoogleDriveConstants.FOLDER_MIME_TYPE)) {
                        if (context.diagnosticMode) {
                            LOG.info("Skipping folder ID: {}", fileId);
                        }
                    } else {
                        String changeSignature = buildChangeSignature(GoogleDriveConstants.CHANGE, fileId, userEmail, file.getParents());
                        content.addLinkMap(UUIDUtils.randomId(), changeSignature);
                    }
                }

                nextPageToken = changeList.getNextPageToken();
                // A next page token means more changes remain, so a new pagination task continues
                // from it.
                if (nextPageToken != null) {
                    String paginationSignature = buildPaginationSignature(GoogleDriveConstants.PAGINATION, signature.id,
                            signature.hasUserAccount, nextPageToken, signature.dsId);
                    content.addLinkMap(UUIDUtils.randomId(), paginationSignature);
                }

                // Drive gives a new start token only on the last page of changes; it is kept to
                // save after the loop.
                if (changeList.getNewStartPageToken() != null) {
                    newStartPageToken = changeList.getNewStartPageToken();
                }

                break;
            } catch (GoogleJsonResponseException e) {
                GoogleDriveUtil.doExponentialBackoff(i, context.serviceAccountEmail, e);
            } catch (IOException e) {
                if (e instanceof TokenResponseException) {
                    // This token error for an unknown user deletes the user's stored record and
                    // stops retrying; other token errors go to the next attempt without a backoff
                    // wait.
                    if (e.getMessage().contains("invalid_grant") && e.getMessage().contains("Invalid email or User ID")) {
                        deleteUserFromCollection(signature.id, signature.dsId);
                        break;
                    }
                } else {
                    GoogleDriveUtil.doExponentialBackoff(i, context.serviceAccountEmail, e);
                }
            }
        }

        // Saving the new token makes the next incremental run start after the changes handled
        // here.
        if (newStartPageToken != null) {
            if (context.diagnosticMode) {
                LOG.info("Update startPageToken: {}, id: {}", newStartPageToken, signature.id);
            }
            createOrUpdateSolrRecord(signature.id, signature.hasUserAccount, signature.dsId,
                    newStartPageToken);
        }
    }

    /**
     * Removes the stored token record matching both the data source and the user; both values are
     * escaped for the Solr query syntax, and failures are only logged.
     */
    private void deleteUserFromCollection(String user, String dsId) {
        if (context.diagnosticMode) {
            LOG.info("Deleting user: {} with datasource: {} from collection: {}", user, dsId, context.recrawlCollectionName);
        }
        try {
            solrClient.deleteByQuery(String.format("data_source_id_s:%s AND id:%s",
                    ClientUtils.escapeQueryChars(dsId), ClientUtils.escapeQueryChars(user)));
        } catch (Exception e) {
            LOG.error("Error when deleting user: " + user + " with datasource: " + dsId +
                    " from collection: " + context.recrawlCollectionName);
        }
    }

    @Override
    public void doGetChange(Content content, String stringSignature) throws Exception {
        GoogleDriveChangeSignature signature = getChangeSignature(stringSignature);
        // When the only start link is the root, every change is inside the crawl, so the parent
        // walk is skipped.
        boolean isRoot = fixedStartLinks.size() == 1 && fixedStartLinks.get(0).equals(GoogleDriveConstants.ROOT);
        if (isRoot || checkBoundaries(signature.parents, fixedStartLinks, signature.userEmail)) {
            if (context.diagnosticMode) {
                LOG.info("New or modified file ID: {}", signature.fileId);
            }
            // The file is queued as a composite ID with the account that reported the change.
            content.addLink(String.format(GoogleDriveConstants.ID_FORMAT, signature.fileId, signature.userEmail));
        } else {
            if (context.diagnosticMode) {
                LOG.info("Skipped file ID: {}", signature.fileId);
            }
        }
    }

    /**
     * Gets the start page token for the given user. If user email is empty, gets startPageToken
     * with service account
     *
     * @param userEmail user email or empty
     * @return start page token string
     * @throws IOException if the token could not be retrieved
     */
    private String getStartPageToken(String userEmail) throws IOException {
        // An empty or null email falls back to the service account email.
        String userIdToUse = StringUtils.isEmpty(userEmail) ? context.serviceAccountEmail : userEmail;
        for (int i = 0; i < GoogleDriveUtil.EXPO_BACKOFF_COUNT; i++) {
            try {
                StartPageToken startPageToken = getGoogleApiSession(userIdToUse)
                        .changes()
                        .getStartPageToken()
                        .execute();
                // The returned token marks the current end of the change log, so later listings
                // show only changes after this call.
                return startPageToken.getStartPageToken();
            } catch (GoogleJsonResponseException jsonErr) {
                GoogleDriveUtil.doExponentialBackoff(i, userIdToUse, jsonErr);
            } catch (IOException ioErr) {
                GoogleDriveUtil.doExponentialBackoff(i, userIdToUse, ioErr);
            }
        }
        // Reached when every attempt failed without the backoff helper throwing.
        throw new FSException("Could not retrieve startPageToken");
    }

    /**
     * Applies the credential first, then the configured connect and read timeouts, to every
     * request made through the Drive client.
     */
    public HttpRequestInitializer getRequestInitializer(final GoogleCredential credential) {
        return httpRequest -> {
            credential.initialize(httpRequest);
            httpRequest.setConnectTimeout(context.connectTimeout);
            httpRequest.setReadTimeout(context.readTimeout);
        };
    }

    @Override
    public void createOrUpdateSolrRecord(String userEmail, boolean hasServiceAccount, String dsId, String startPageToken) throws Exception {
        // Stores one record per account keyed by the ID field, with its service-account flag, data
        // source ID, start token and a creation time.
        SolrInputDocument solrInputDocument = new SolrInputDocument();
        solrInputDocument.addField(GoogleDriveConstants.ID, userEmail);
        solrInputDocument.addField(GoogleDriveConstants.HAS_SERVICE_ACCOUNT_FIELD, hasServiceAccount);
        solrInputDocument.addField(GoogleDriveConstants.DS_ID_FIELD, dsId);
        solrInputDocument.addField(GoogleDriveConstants.START_PAGE_TOKEN_FIELD, startPageToken);
        solrInputDocument.addField(GoogleDriveConstants.CREATED_AT_FIELD, new Date());
        // The second argument asks Solr to commit within 5000 milliseconds.
        solrClient.add(solrInputDocument, 5000);
    }

    @Override
    public void resolvePageToken(String dsId, String stringSignature) {
        GoogleDriveUserAccountSignature signature = getUserAccountSignature(stringSignature);
        // The OAuth account stores its token under the data source ID with the user-account flag
        // false, so doResolvePagination uses the service account email for it.
        if (signature.userEmail.equals(GoogleDriveConstants.OAUTH_ACCOUNT)) {
            try {
                String startPageToken = getStartPageToken(null);
                if (context.diagnosticMode) {
                    LOG.info("startPageToken: {} for oAuth credentials", startPageToken);
                }
                createOrUpdateSolrRecord(dsId, false, dsId, startPageToken);
            } catch (Exception e) {
                LOG.info("Error when getting startPageToken for oAuth credentials", e);
            }
        } else {
            // get and store start page token for the user
            try {
                String startPageToken = getStartPageToken(signature.userEmail);
                if (context.diagnosticMode) {
                    LOG.info("User email: {}, startPageToken: {}", signature.userEmail, startPageToken);
                }

                // A regular user's token is stored under the email with the flag true, so later
                // pagination impersonates that user.
                createOrUpdateSolrRecord(signature.userEmail, true, dsId, startPageToken);
            } catch (Exception e) {
                // Failures are logged and swallowed, leaving that account without a stored token.
                LOG.info("Error when getting startPageToken for use email: " + signature.userEmail, e);
            }
        }
    }
}
