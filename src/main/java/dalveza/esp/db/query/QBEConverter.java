package dalveza.esp.db.query;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

import java.util.Collection;

/**
 * Turns an Entity used as a match template into a QueryTerm tree.
 */
public class QBEConverter {
  private Entity matchTemplate;

  public QBEConverter(Entity matchTemplate) {
    this.matchTemplate = matchTemplate;
  }

  /**
   * A null template returns null. A non-empty GUID gives a single guids term. Otherwise each
   * attribute becomes a value-eq term under an AND root, and a template with no attributes gives a
   * defname term.
   */
  public QueryTerm toQueryTerm() throws IllegalQuerySyntaxException {
    QueryTerm root = null;

    if (matchTemplate != null) {
      String entDefName = matchTemplate.getEntityDef();

      if (entDefName == null || entDefName.length() == 0) {
        throw new IllegalQuerySyntaxException("Entity defname is required for query.");
      }

      root = new QueryTerm("query.operator.AND", null, entDefName, null, null);

      // We're going to construct completely different queries based on whether the
      // Entity has a GUID assigned. If so, the GUID takes priority

      String guid = matchTemplate.getGUID();

      // When a GUID is set the attributes are never read, so bad attributes raise no error.
      if (guid != null && !guid.equals("")) {
        // We've got a valid GUID, so subqueries are rendered uninteresting

        String[] guids = new String[]{guid};
        root = new QueryTerm("query.criterion.entity.guids", entDefName, entDefName, guids, null);
      } else {
        // GUID is invalid, so we check the attributes

        Collection<Attribute> attrs = matchTemplate.getAttributesAsCollection();

        if (attrs != null) {
          for (Attribute attr : attrs) {
            String name = attr.getName();
            String value = attr.getValue();

            if (name == null || name.equals("") || value == null || value.equals(""))
              throw new IllegalQuerySyntaxException("Match template's Attributes must include name and value");

            // The limit is inclusive: a 1024-character value passes and 1025 characters throw.
            if (value.length() > 1024) {
              throw new IllegalQuerySyntaxException("Attribute values in match template cannot exceed 1024 characters.");
            }

            // Subqueries are added in the order the attribute collection iterates.
            root.addSubquery(new QueryTerm("query.criterion.attribute.value-eq", name, entDefName, new String[]{value}, null));
          }
        }
      }

      // If the term's operator isn't set to guids, then assume that it's safe to query against
      // the entity's defname.
      if (root.getOperator() != "query.criterion.entity.guids") {
        // A null or empty attribute collection would leave an AND root with no children, so it is
        // replaced by a plain defname match.
        if (root.getSubqueries() == null || root.getSubqueries().length == 0) {
          root = new QueryTerm("query.criterion.entity.defname", entDefName, entDefName, null, null);
        }
      } else {
        // If the criteria are set for GUIDs, then work with the first subquery under the
        // root term. This simplifies the structure of the query in the case of
        // the GUID query, which doesn't do any ANDing or ORing.
        if (root != null && root.getSubqueries() != null && root.getSubqueries().length == 1) {
          root = root.getSubqueries()[0];
        }
      }
    } else root = null;

    return root;
  }
}
