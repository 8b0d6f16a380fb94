// Stand-in for the Jira REST Java client: instance metadata calls on <server>/rest/api/2.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.MetadataRestClient;
import com.atlassian.jira.rest.client.api.domain.Field;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.IssuelinksType;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.internal.json.FieldJsonParser;
import com.atlassian.jira.rest.client.internal.json.GenericJsonArrayParser;
import com.atlassian.jira.rest.client.internal.json.IssueTypeJsonParser;
import com.atlassian.jira.rest.client.internal.json.IssuelinksTypeJsonParserV5;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.jira.rest.client.internal.json.PriorityJsonParser;
import com.atlassian.jira.rest.client.internal.json.ResolutionJsonParser;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Only the list calls exist in this stub; the library's metadata client also fetches the server
 * info, and a single issue type, status, priority or resolution by its URI.
 */
public class AsynchronousMetadataRestClient extends AbstractAsynchronousRestClient implements MetadataRestClient {
	private final URI baseUri;
	private final GenericJsonArrayParser<Field> fieldsParser = GenericJsonArrayParser.create(new FieldJsonParser());
	private final GenericJsonArrayParser<IssueType> issueTypesParser = GenericJsonArrayParser
			.create(new IssueTypeJsonParser());
	private final GenericJsonArrayParser<Priority> prioritiesParser = GenericJsonArrayParser
			.create(new PriorityJsonParser());
	private final GenericJsonArrayParser<Resolution> resolutionsParser = GenericJsonArrayParser
			.create(new ResolutionJsonParser());
	/** GET issueLinkType answers {"issueLinkTypes": [...]} */
	private final JsonObjectParser<Iterable<IssuelinksType>> issueLinkTypesParser = new JsonObjectParser<Iterable<IssuelinksType>>() {
		private final GenericJsonArrayParser<IssuelinksType> parser = GenericJsonArrayParser
				.create(new IssuelinksTypeJsonParserV5());

		@Override
		public Iterable<IssuelinksType> parse(JSONObject json) throws JSONException {
			return parser.parse(json.getJSONArray("issueLinkTypes"));
		}
	};

	public AsynchronousMetadataRestClient(URI baseUri, HttpClient client) {
		super(client);
		this.baseUri = baseUri;
	}

	@Override
	public Promise<Iterable<Field>> getFields() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("field").build(), fieldsParser);
	}

	@Override
	public Promise<Iterable<IssuelinksType>> getIssueLinkTypes() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("issueLinkType").build(), issueLinkTypesParser);
	}

	@Override
	public Promise<Iterable<IssueType>> getIssueTypes() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("issuetype").build(), issueTypesParser);
	}

	@Override
	public Promise<Iterable<Priority>> getPriorities() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("priority").build(), prioritiesParser);
	}

	@Override
	public Promise<Iterable<Resolution>> getResolutions() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("resolution").build(), resolutionsParser);
	}
}
