/*
 * Rewrites a query string so that a subquery used as the right-hand operand of an IN test becomes
 * an extra FROM table plus an equality in the WHERE clause, then turns the tree back into text.
 * optimizeQuery screens the text with regular expressions and returns it untouched when there is
 * no nested select, or when it contains NOT IN or OR. Otherwise it parses the text with the
 * Hibernate HQL parser, changes the AST in place through convertSubqueriesToJoins, and renders it
 * again with the inner SqlGenerator. Joined tables get the aliases rootEntity, ent1, ent2 and so
 * on by level, and identifiers are requalified to match. The rendered text then has its
 * placeholder restored and, for three fixed select lists, DISTINCT inserted.
 */
package dalveza.esp.db.query.hard;

import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.ASTEnumeration;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;

import java.util.Stack;
import java.util.regex.Pattern;

import org.hibernate.hql.ast.HqlParser;

/**
 * Rewrites queries with subqueries into table joins where possible.
 * AST node types used below are the token type numbers produced by the Hibernate HQL parser.
 */
public class HardQueryOptimizer {

    /**
     * Text given to nodes this class creates. Node types are set separately, as parser token
     * numbers. ASTTEXT_QUERY also serves as the pattern text when searching for existing query
     * nodes.
     */
    private static final String ASTTEXT_AND = "AND";
    private static final String ASTTEXT_DOT = ".";
    private static final String ASTTEXT_EQUAL = "=";
    private static final String ASTTEXT_QUERY = "query";
    private static final String ASTTEXT_RANGE = "RANGE";

    /**
     * Before parsing, the curly-bracketed star is swapped for this dotted placeholder so the
     * parser reads an ordinary alias.name reference. It is swapped back in whichever text is
     * returned.
     */
    private static final String ROOTENTITY_WITHCURLYBRACKETS = "{rootEntity.*}";
    private static final String ROOTENTITY_PLACEHOLDER = "rootEntity.starPlaceholder";

    /**
     * Each BEFORE string is exactly the text SqlGenerator emits for that select list: a single
     * space after SELECT and no spaces inside COUNT's parentheses. That lets a plain substring
     * replace insert DISTINCT.
     */
    private static final String DISTINCT2_BEFORE = "SELECT rootEntity.guid";
    private static final String DISTINCT2_AFTER = "SELECT DISTINCT rootEntity.guid";

    private static final String DISTINCT3_BEFORE = "SELECT COUNT(rootEntity.guid)";
    private static final String DISTINCT3_AFTER = "SELECT COUNT(DISTINCT rootEntity.guid)";

    private static final String DISTINCT4_BEFORE = "SELECT rootEntity.primaryKey";
    private static final String DISTINCT4_AFTER = "SELECT DISTINCT rootEntity.primaryKey";

    /**
     * getTableAlias combines these: level 0 maps to rootEntity and level n maps to "ent" + n.
     */
    private static final String ENTITY_ALIAS_PREFIX = "ent";
    private static final String ENTITY_ALIAS_ROOTENTITY = "rootEntity";

    /**
     * Matches only when "select " occurs twice, case-insensitive, with the second occurrence after
     * the first, e.g. "SELECT a FROM T WHERE b IN (select c FROM U)". find() with the leading ".*"
     * allows any text before and between them.
     */
    private static final String SUBSELECT_REGEX = ".*select .*select ";
    private static final Pattern SUBSELECT_REGEX_PATTERN = Pattern.compile(SUBSELECT_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * This pattern and OR_REGEX_PATTERN only test whether the substring appears anywhere. The OR
     * pattern needs a space on both sides of the word to match.
     */
    private static final String NOTIN_REGEX = "not in";
    private static final Pattern NOTIN_REGEX_PATTERN = Pattern.compile(NOTIN_REGEX, Pattern.CASE_INSENSITIVE);

    private static final String OR_REGEX = " or ";
    private static final Pattern OR_REGEX_PATTERN = Pattern.compile(OR_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Takes a query string and replaces it with a more optimized version (if possible).
     * Delegates work to optimizeQuery(String) for success/failure.
     */
    public void optimizeQuery(StringBuffer queryStringBuffer) throws IllegalQuerySyntaxException {

        // The buffer is cleared only after optimizeQuery(String) has returned, so when that call
        // throws, the caller's buffer still holds the original text.
        String queryString = queryStringBuffer.toString();

        queryString = optimizeQuery(queryString);

        queryStringBuffer.setLength(0);
        queryStringBuffer.append(queryString);

    }

    /**
     * Takes a query string and produces a more optimized version (if possible).
     * Returns same string if it could not be optimized.
     */
    public String optimizeQuery(String origSqlQuery) throws IllegalQuerySyntaxException {

        /*
        * Lots of checks here that bail out quickly.
        * If SUBSELECT_REGEX_PATTERNs contains subquery then move on otherwise just return orig
        */ 
        String testQuery = origSqlQuery.replace("\n","");
        // testQuery has its newlines removed because "." in SUBSELECT_REGEX does not match a line
        // break. Without that, a query whose nested select sits on a later line would fail this
        // test and be returned unchanged.
        if (!SUBSELECT_REGEX_PATTERN.matcher(testQuery).find()) return origSqlQuery;
        /*
        * Queries containing a "NOT IN" clause are returned unchanged.
        */
        if (NOTIN_REGEX_PATTERN.matcher(testQuery).find()) return origSqlQuery;
        /*
        * If there are any "OR" operations them abort optimization of query.
        */
        if (OR_REGEX_PATTERN.matcher(testQuery).find()) return origSqlQuery;

        // replace the curly-bracketed star with a placeholder before parsing; restored afterwards
        origSqlQuery = origSqlQuery.replace(ROOTENTITY_WITHCURLYBRACKETS, ROOTENTITY_PLACEHOLDER);

        // parse the query into an AST
        HqlParser parser = HqlParser.getInstance(origSqlQuery);

        // statement() builds the tree. Its token-stream and recognition exceptions are wrapped, so
        // callers only ever see IllegalQuerySyntaxException from parsing.
        try {
            parser.statement();
        } catch (TokenStreamException tse) {
            throw new IllegalQuerySyntaxException(tse);
        } catch (RecognitionException re) {
            throw new IllegalQuerySyntaxException(re);
        }

        // This root must have type 83 for SqlGenerator.generate to accept it later.
        AST sqlAST = parser.getAST();

        // throws if the parser recorded query syntax errors
        parser.getParseErrorHandler().throwQueryException();

        // Changes sqlAST in place. true means at least one IN subquery was turned into a join, so
        // the tree must be rendered again. false means the tree is discarded and the input text is
        // used.
        boolean regenerateSql = convertSubqueriesToJoins(sqlAST);

        if (regenerateSql) {

            // produce the new SQL string

            SqlGenerator gen = new SqlGenerator();

            // Any node outside the generator's supported set throws here. optimizeQuery then
            // raises the exception instead of falling back to the original text, even though the
            // tree has already been changed.
            String newSqlQuery = gen.generate(sqlAST);

            // String.replace swaps every occurrence, so each "{rootEntity.*}" in the input is
            // restored.
            newSqlQuery = newSqlQuery.replace(ROOTENTITY_PLACEHOLDER, ROOTENTITY_WITHCURLYBRACKETS);

            // Joining the subquery's table can yield one row per matching subquery row, where the
            // IN form yielded one row per root row; DISTINCT collapses those duplicates. Only the
            // first form found is rewritten, e.g. "SELECT COUNT(rootEntity.guid)" becomes "SELECT
            // COUNT(DISTINCT rootEntity.guid)".
            if (newSqlQuery.contains(DISTINCT2_BEFORE)) {
                newSqlQuery = newSqlQuery.replace(DISTINCT2_BEFORE, DISTINCT2_AFTER);
            } else if (newSqlQuery.contains(DISTINCT3_BEFORE)) {
                newSqlQuery = newSqlQuery.replace(DISTINCT3_BEFORE, DISTINCT3_AFTER);
            } else if (newSqlQuery.contains(DISTINCT4_BEFORE)) {
                newSqlQuery = newSqlQuery.replace(DISTINCT4_BEFORE, DISTINCT4_AFTER);
            }

            return newSqlQuery;
        }
        else {
            CoreServiceLog.debug("No optimizations performed");

            // origSqlQuery was reassigned with the placeholder before parsing, so that swap is
            // reversed before the text is returned.
            origSqlQuery = origSqlQuery.replace(ROOTENTITY_PLACEHOLDER, ROOTENTITY_WITHCURLYBRACKETS);

            return origSqlQuery;
        }
    }

    /**
     * Walks the AST, looking for (sub)subqueries where the subquery is the righthand argument of an "IN" operator
     * and converts it to a join, if possible.
     *
     * @return true if at least one subquery was converted to join, false if no subqueries were converted.
     */
    private boolean convertSubqueriesToJoins(AST sqlAST) throws IllegalQuerySyntaxException {

        boolean anySubqueriesConverted = false;

        // level counts the IN nodes handled so far, not query depth. Tables joined at this step
        // get the alias for level+1. Both the join branch and the type-80 branch increment it.
        int level = 0;  // zero-based count of subqueries

        // findAllPartial yields every node that matches the pattern node (type 83, text "query"),
        // so the outer query and each nested query are visited.
        ASTEnumeration astEnum = sqlAST.findAllPartial(createAST(83, ASTTEXT_QUERY));

        while (astEnum.hasMoreNodes()) {

            AST queryAST = astEnum.nextNode();

            AST inAST = null;

            // 53 is the type the generator renders as WHERE. Only the first expression under it is
            // searched for an IN, and an empty WHERE is rejected.
            AST whereAST = locateChild(queryAST, new int[]{53});

            if (null != whereAST) {
                AST firstWhereExpressionAST = whereAST.getFirstChild();

                if (null == firstWhereExpressionAST) {
                    throw new IllegalQuerySyntaxException("No child expressions below WHERE clause");
                } else {
                    inAST = examineWhereExpressionForINClause(firstWhereExpressionAST);
                }
            }

            // Worked example: "... WHERE x IN (select y FROM T WHERE z IN (select w FROM U))". At
            // level 0 the outer IN becomes AND(rootEntity.x = ent1.y, ent1.z IN (...)) and "T
            // ent1" is added to the outer FROM. After the reset the outer query is visited again
            // and its WHERE now holds the inner IN. At level 1, "U ent2" is added along with
            // ent1.z = ent2.w.
            if (null != inAST) {

                // we found a subquery of the form "... IN (select refField from refTable ...)", which we convert to table join

                if (inAST.getType() == 26) {

                    convertSubqueryToJoin(queryAST, inAST, level);

                    anySubqueriesConverted = true;

                    // The conversion moved subquery nodes, so the old enumeration is dropped and
                    // the search restarts from the root. The outer query is revisited and can find
                    // its next IN, because converted nodes no longer have type 26.
                    astEnum = sqlAST.findAllPartial(createAST(83, ASTTEXT_QUERY));  // reset enumeration

                } else if (inAST.getType() == 80) {
                    // A type-80 node is not joined. Only its left operand is qualified, and the
                    // enumeration continues without a reset.
                    fixNOTINSubquery(queryAST, inAST, level);
                } else {
                    throw new IllegalQuerySyntaxException("Unexpected AST returned: " + inAST.getType() + ":" + inAST.getText());
                }

                level++;
            }
        }

        return anySubqueriesConverted;
    }

    /**
     * Converts a single subquery into a table join.
     * Works on the queryAST and adds a join via the foundINAST.
     */
    private void convertSubqueryToJoin(AST queryAST,
                                       AST inAST,
                                       int level) throws IllegalQuerySyntaxException {

        // Order matters here. parseSubquery must read the IN node before addANDClauseAST
        // overwrites that same node in place. Identifiers in the outer WHERE are qualified before
        // the new condition, which is built already qualified, is spliced in.
        SubqueryDetails subqueryDetails = parseSubquery(inAST);

        addAliasToUnqualifiedIdentifiers(queryAST, level);

        // The new table goes into the FROM of the query that held the IN. Its alias is one level
        // deeper than the alias its references currently use.
        addFromTableAST(queryAST, subqueryDetails.getTable(), getTableAlias(level+1));

        addANDClauseAST(inAST, subqueryDetails, level);
    }

    private void addAliasToUnqualifiedIdentifiers(AST queryAST, int level) {

        // Only at level 0 is the outer WHERE qualified, and then with rootEntity. At deeper levels
        // the WHERE content came from a subquery WHERE that correctAliasInWhereExpression
        // qualified when it was moved up.
        if (0 == level) {
            AST whereAST = locateChild(queryAST, new int[]{53});

            if (null != whereAST) {
                correctAliasInWhereExpression(whereAST.getFirstChild(), getTableAlias(level));
            }
        }
    }

    private void fixNOTINSubquery(AST queryAST, AST notInAST, int level) throws IllegalQuerySyntaxException {

        // A bare identifier operand becomes rootEntity.name whatever the level. A dotted operand
        // has its alias replaced by getTableAlias(level), so at level 2 "e.x" becomes "ent2.x".
        // With neither kind of operand, the method throws.
        AST identAST = locateChild(notInAST, new int[]{120});

        if (null == identAST) {
            // we had better find a DOT clause
            AST dotAliasAST = locateChild(notInAST, new int[]{15, 120});
            if (null == dotAliasAST) {
                throw new IllegalQuerySyntaxException("Could not locate a identifier in a NOT_IN");
            } else {
                dotAliasAST.setText(getTableAlias(level));
            }
        } else {
            // need to qualify the IDENT with alias of parent table
            qualifyIdentifierASTWithTableAliasName(identAST, getTableAlias(0));
        }
    }

    /**
     * Reads through the subquery AST and returns useful pieces of data for adding the join AST and WHERE clauses.
     *
     * @param inAST IN AST node.
     * @return SubqueryDetails filled with details from @param inAST.
     */
    private SubqueryDetails parseSubquery(AST inAST) throws IllegalQuerySyntaxException {

        // Fills SubqueryDetails from three places: the IN node's left operand (alias and name),
        // the first table of the subquery's FROM, and the first selected column. For "e.guid IN
        // (select i.owner FROM Item i)" this gives alias e, name guid, table Item, column owner.
        // For a bare "guid IN (...)" the alias stays null.
        String identAlias = null;
        String identName = null;
        String column = null;

        // locateChild checks only direct children, so this finds the left operand, not identifiers
        // inside the subquery list.
        AST identAST = locateChild(inAST, new int[]{120});

        if (null == identAST) {

            AST dotAST = locateChild(inAST, new int[]{15});

            if (null == dotAST) {
                throw new IllegalQuerySyntaxException("Cannot parse IDENT or DOT from subquery");
            } else {

                AST aliasAST = dotAST.getFirstChild();

                if (null == aliasAST)
                    throw new IllegalQuerySyntaxException("Cannot parse alias IDENT from DOT from subquery");

                AST columnAST = aliasAST.getNextSibling();
                if (null == columnAST)
                    throw new IllegalQuerySyntaxException("Cannot parse column IDENT from DOT from subquery");

                identAlias = aliasAST.getText();
                identName = columnAST.getText();
            }

        } else {

            identName = identAST.getText();
        }

        // This follows the path IN list, query, select-from, from, range, identifier, which are
        // the types handled by parseIN_LIST, parseQUERY, parseSELECT_FROM, parseFROM and
        // parseRANGE. Only the first range's table name is read.
        AST tableAST = locateChild(inAST, new int[]{74, 83, 86, 22, 84, 120});
        if (null == tableAST) {
            throw new IllegalQuerySyntaxException("Cannot parse table from subquery");
        }

        // 45 is the child that parseSELECT_FROM hands to parseSELECT, so this reaches the
        // subquery's select list.
        AST selectAST = locateChild(inAST, new int[]{74, 83, 86, 45});
        if (null == selectAST) {
            throw new IllegalQuerySyntaxException("Cannot parse SELECT from subquery");
        }

        // From a dotted select item only the column is kept. The subquery's own alias is not
        // needed because the join refers to the new table as ent<level+1>.
        identAST = locateChild(selectAST, new int[]{120});
        if (null == identAST) {
            AST dotAST = locateChild(selectAST, new int[]{15});

            if (null == dotAST) {
                throw new IllegalQuerySyntaxException("Cannot parse IDENT or DOT from subquery");
            } else {

                AST aliasAST = dotAST.getFirstChild();

                if (null == aliasAST)
                    throw new IllegalQuerySyntaxException("Cannot parse alias IDENT from DOT from subquery");

                AST columnAST = aliasAST.getNextSibling();
                if (null == columnAST)
                    throw new IllegalQuerySyntaxException("Cannot parse column IDENT from DOT from subquery");

                column = columnAST.getText();
            }

        } else {

            column = identAST.getText();
        }

        return new SubqueryDetails(identAlias, identName, tableAST.getText(), column);
    }

    /**
     * Adds an AST representing this new table to the FROM clause.
     */
    private void addFromTableAST(AST queryAST, String tableName, String alias) throws IllegalQuerySyntaxException {

        // {86, 22} is the select-from child followed by its from child, as parseSELECT_FROM
        // dispatches them. The new range is appended last, so it renders after existing tables,
        // e.g. "FROM Foo rootEntity, Item ent1".
        AST fromAST = locateChild(queryAST, new int[]{86, 22});

        if (null == fromAST) {
            throw new IllegalQuerySyntaxException("Unable to locate FROM clause");
        } else {
            fromAST.addChild(createFromTableAST(tableName, alias));
        }
    }

    /**
     * Adds the join clause to the WHERE clause.
     */
    private void addANDClauseAST(AST inAST, SubqueryDetails subqueryDetails, int level) throws IllegalQuerySyntaxException {

        // locate the subquery's WHERE clause, if it exists
        AST subqueryWhereAST = locateChild(inAST, new int[]{74, 83, 53});

        // When the subquery has no WHERE, the IN node itself becomes the equality. Reusing the
        // node keeps its place among its parent's children, so no relinking is needed.
        // setFirstChild(null) drops the old operand and the subquery. At level 0, "guid IN (select
        // ownerGuid FROM Item)" renders as "rootEntity.guid=ent1.ownerGuid".
        if (null == subqueryWhereAST) {

            AST newEQJoinClause = inAST;

            newEQJoinClause.initialize(97, ASTTEXT_EQUAL);
            newEQJoinClause.setFirstChild(null);

            // A null alias means the operand was a bare identifier. At level 0 such identifiers
            // are qualified with rootEntity, so the same alias is used here.
            String leftAlias = subqueryDetails.getIdentifierAlias();
            if (null == leftAlias) {
                leftAlias = ENTITY_ALIAS_ROOTENTITY;
            }

            AST leftDOT = createAST(15, ASTTEXT_DOT);
            leftDOT.addChild(createAST(120, leftAlias));
            leftDOT.addChild(createAST(120, subqueryDetails.getIdentifierName()));

            AST rightDOT = createAST(15, ASTTEXT_DOT);
            // The right side always uses the alias of the table that addFromTableAST has just
            // added.
            rightDOT.addChild(createAST(120, getTableAlias(level + 1)));
            rightDOT.addChild(createAST(120, subqueryDetails.getColumn()));

            newEQJoinClause.addChild(leftDOT);
            newEQJoinClause.addChild(rightDOT);

        } else {

            // When the subquery has a WHERE, the IN node becomes an AND. Its first child is the
            // new equality and its second is the subquery WHERE's first expression, moved up. For
            // example "guid IN (select ownerGuid FROM Item WHERE active = :flag)" becomes
            // AND(rootEntity.guid = ent1.ownerGuid, ent1.active = :flag).
            AST newANDClause = inAST;

            newANDClause.initialize(6, ASTTEXT_AND);
            newANDClause.setFirstChild(null);

            AST newEQJoinClause = createAST(97, ASTTEXT_EQUAL);

            newANDClause.addChild(newEQJoinClause);

            // add a left operand to the new and/join equality

            String leftAlias = subqueryDetails.getIdentifierAlias();
            if (null == leftAlias) {
                leftAlias = ENTITY_ALIAS_ROOTENTITY;
            }

            AST leftDOT = createAST(15, ASTTEXT_DOT);
            leftDOT.addChild(createAST(120, leftAlias));
            leftDOT.addChild(createAST(120, subqueryDetails.getIdentifierName()));

            AST rightDOT = createAST(15, ASTTEXT_DOT);
            rightDOT.addChild(createAST(120, getTableAlias(level + 1)));
            rightDOT.addChild(createAST(120, subqueryDetails.getColumn()));

            newEQJoinClause.addChild(leftDOT);
            newEQJoinClause.addChild(rightDOT);

            AST currentWhereClauseChild = subqueryWhereAST.getFirstChild();

            if (null == currentWhereClauseChild) {
                throw new IllegalQuerySyntaxException("Unable to locate subquery's WHERE clause's first child");
            } else {
                newANDClause.addChild(currentWhereClauseChild);

                // Requalifies the moved expression with the joined table's alias, so bare names
                // and the subquery's own alias now point at ent<level+1>.
                correctAliasInWhereExpression(currentWhereClauseChild, getTableAlias(level + 1));
            }
        }
    }

    /**
     * Scans an expression in the WHERE clause (and any nested queries) and ensures that
     * all the references are qualified with the table alias.
     */
    private void correctAliasInWhereExpression(AST whereExpression, String alias) {

        // Type 6 (the type used for AND above) and type 40 recurse into both operands. Each such
        // node is expected to have two children.
        switch (whereExpression.getType()) {

            case 6:
            case 40: {
                correctAliasInWhereExpression(whereExpression.getFirstChild(), alias);
                correctAliasInWhereExpression(whereExpression.getFirstChild().getNextSibling(), alias);

                break;
            }

            case 26:
            case 80: {

                // Only the left operand of an IN-type node is touched. The list child is not
                // traversed, so a nested subquery keeps its identifiers until its own conversion.
                // With alias ent1, "z IN (...)" and "e.z IN (...)" both become "ent1.z IN (...)".
                AST identAST = locateChild(whereExpression, new int[]{120});

                // if no IDENT below then presumably there's a DOT

                if (null == identAST) {
                    AST dotAliasAST = locateChild(whereExpression, new int[]{15, 120});
                    if (null != dotAliasAST) {
                        dotAliasAST.setText(alias);
                    }
                } else {

                    qualifyIdentifierASTWithTableAliasName(identAST, alias);
                }

                break;
            }

            // For these types only the first child, the left operand, is qualified. The right
            // side, such as a named parameter, is left as it is. 97 is the equality type the join
            // code creates.
            case 34:
            case 76:
            case 77:
            case 81:
            case 97:
            case 103:
            case 105:
            case 106:
            case 107:
            case 108: {
                correctAliasInWhereExpression(whereExpression.getFirstChild(), alias);

                break;
            }

            // A bare identifier standing alone as an expression is turned into a dotted reference
            // in place.
            case 120: {

                qualifyIdentifierASTWithTableAliasName(whereExpression, alias);

                break;
            }

            // Other node types are left unchanged.
            default:
                break;
        }
    }

    /**
     * Takes an unqualified identifer AST and re-configures it to include the table alias name.
     * Basically adds DOT as parent, table alias name as first child and identifier as second child.
     *
     * @param ast   the IDENT node to be converted
     * @param alias the alias name to apply to this ident column.
     * @return the original IDENT node, now re-parented.
     */
    private AST qualifyIdentifierASTWithTableAliasName(AST ast, String alias) {

        // The node is changed in place rather than replaced, so its parent's and siblings' links
        // stay valid. getText() is read before setText overwrites it, so the second child gets the
        // original name. "status" with "ent1" becomes a "." node over ent1 and status, which
        // parseDOT renders as "ent1.status".
        ast.addChild(createAST(120, alias));
        ast.addChild(createAST(120, ast.getText()));
        ast.setType(15);
        ast.setText(ASTTEXT_DOT);

        return ast;
    }

    /**
     * Scans the a WHERE clause expression and attempts to return the IN or NOT_IN AST for the expression.
     *
     * @return found IN or NOT_IN AST, or null if not found.
     */
    private AST examineWhereExpressionForINClause(AST whereExpressionAST) throws IllegalQuerySyntaxException {

        // The search is depth-first and takes the left operand first, so the leftmost qualifying
        // node is returned. An IN-type node qualifies only with a list child holding a query ({74,
        // 83}). "x IN (:ids)" has no query, so it yields null.
        AST returnAST = null;

        switch (whereExpressionAST.getType()) {

            case 6:
            case 40: {

                returnAST = examineWhereExpressionForINClause(whereExpressionAST.getFirstChild());

                if (null == returnAST) {
                    returnAST = examineWhereExpressionForINClause(whereExpressionAST.getFirstChild().getNextSibling());
                }
                break;
            }

            case 26:
            case 80: {

                if (null != locateChild(whereExpressionAST, new int[]{74, 83})) {
                    returnAST = whereExpressionAST;
                }

                break;
            }

            default: {

                returnAST = null;

                break;
            }
        }

        return returnAST;
    }

    /**
     * Locate a descendent AST from the starting AST.  The sequence of AST types are listed left to right as top to bottom.
     * For example, locateChild(queryAst, new int[] {SELECT_FROM, FROM}) tries to retrieve the FROM clause below the
     * SELECT_FROM.
     *
     * @param ast   The starting AST.  Must not be null.
     * @param types The sequence of AST types leading to the desired AST.  Must not be null.
     * @return the found AST or null
     */
    private AST locateChild(AST ast, int[] types) {

        // Each step scans only the direct children of the current node and takes the first child
        // of that type. It does not search deeper or backtrack to a later sibling. An empty types
        // array returns ast itself.
        AST currentAST = ast;

        for (int i = 0; i < types.length; i++) {

            int childType = types[i];

            boolean found = false;

            AST tempChild = currentAST.getFirstChild();
            while (null != tempChild) {
                if (tempChild.getType() == childType) {
                    currentAST = tempChild;
                    found = true;
                    break;
                }
                tempChild = tempChild.getNextSibling();
            }

            if (!found) {
                return null;
            }
        }

        return currentAST;
    }

    private CommonAST createFromTableAST(String tableName, String tableAlias) {

        // Builds the shape parseRANGE reads: a node with a type-120 table name child and a type-69
        // alias child, rendered as "Item ent1".
        CommonAST newAST = createAST(84, ASTTEXT_RANGE);

        newAST.addChild(createAST(120, tableName));
        newAST.addChild(createAST(69, tableAlias));

        return newAST;
    }

    private CommonAST createAST(int type, String text) {

        // Every node created here is a fresh CommonAST with no children or siblings.
        CommonAST newAST = new CommonAST();

        newAST.initialize(type, text);

        return newAST;
    }

    private String getTableAlias(int level) {
        // For example, level 2 gives "ent2".
        if (0 == level) {
            return ENTITY_ALIAS_ROOTENTITY;
        } else {
            return ENTITY_ALIAS_PREFIX + level;
        }
    }

    /**
     * Regenerates SQL text from the query AST.
     */
    private class SqlGenerator {

        /**
         * Each stack holds one buffer per query being rendered. parseQUERY pushes four fresh
         * buffers and pops them when done, and the append helpers always write to the top. A
         * nested query reached through parseIN_LIST therefore fills its own buffers and hands its
         * text back to the enclosing WHERE.
         */
        Stack<StringBuffer> selectClauseStack = new Stack<StringBuffer>();
        Stack<StringBuffer> fromClauseStack = new Stack<StringBuffer>();
        Stack<StringBuffer> whereClauseStack = new Stack<StringBuffer>();
        Stack<StringBuffer> orderByClauseStack = new Stack<StringBuffer>();

        public String generate(AST sqlAST) throws IllegalQuerySyntaxException {
            String query = null;

            // Only a type-83 root is accepted. A new SqlGenerator is created per call, so its
            // stacks start empty.
            switch (sqlAST.getType()) {

                case 83: {
                    query = parseQUERY(sqlAST);
                    break;
                }

                default: {
                    throw new IllegalQuerySyntaxException("Found unexpected AST at top level: " + sqlAST.getType() + ":" + sqlAST.getText());
                }
            }

            return query;
        }

        private String parseQUERY(AST queryAST) throws IllegalQuerySyntaxException {

            selectClauseStack.push(new StringBuffer());
            fromClauseStack.push(new StringBuffer());
            whereClauseStack.push(new StringBuffer());
            orderByClauseStack.push(new StringBuffer());

            // Only select-from (86), WHERE (53) and ORDER (41) children are accepted. Any other
            // clause type throws and stops the rewrite.
            AST childAST = queryAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 86: {
                        parseSELECT_FROM(childAST);
                        break;
                    }

                    case 53: {
                        parseWHERE(childAST);
                        break;
                    }

                    case 41: {
                        parseORDER(childAST);
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in QUERY: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            StringBuffer selectClause = selectClauseStack.pop();
            StringBuffer fromClause = fromClauseStack.pop();
            StringBuffer whereClause = whereClauseStack.pop();
            StringBuffer orderByClause = orderByClauseStack.pop();

            // Output shape: the SELECT line, a newline, FROM, then WHERE and ORDER BY, each on a
            // new line and only when non-empty. Example: "SELECT rootEntity.guid\nFROM Foo
            // rootEntity, Item ent1\nWHERE rootEntity.guid=ent1.ownerGuid".
            StringBuffer sqlQuery = new StringBuffer();

            sqlQuery.append(selectClause).append("\n");

            sqlQuery.append(fromClause);
            if (whereClause.length() > 0)
                sqlQuery.append("\n").append(whereClause);
            if (orderByClause.length() > 0)
                sqlQuery.append("\n").append(orderByClause);

            return sqlQuery.toString();
        }

        private void parseSELECT_FROM(AST selectFromAST) throws IllegalQuerySyntaxException {

            AST childAST = selectFromAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 45: {
                        parseSELECT(childAST);
                        break;
                    }

                    case 22: {
                        parseFROM(childAST);
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in SELECT_FROM: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }
        }

        private void parseFROM(AST fromAST) throws IllegalQuerySyntaxException {

            AST childAST = fromAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 84: {

                        parseRANGE(childAST);
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in FROM: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }
        }

        private void parseRANGE(AST rangeAST) throws IllegalQuerySyntaxException {

            // If a child type repeats, the last one wins. Output is "Item ent1", or just "Item"
            // when there is no alias. A missing table name throws.
            String table = null;
            String alias = null;

            AST childAST = rangeAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 120: {
                        table = childAST.getText();
                        break;
                    }

                    case 69: {
                        alias = childAST.getText();
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in RANGE: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            if (null == table)
                throw new IllegalQuerySyntaxException("Required table IDENT not found in RANGE");

            if (null == alias) {
                appendToFrom(table);
            } else {
                appendToFrom(table + " " + alias);
            }
        }

        private void parseSELECT(AST selectAST) throws IllegalQuerySyntaxException {

            // Bare, dotted and COUNT items each become one entry separated by ", ". An AS item is
            // appended by parseAS itself.
            AST childAST = selectAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 120: {
                        appendToSelect(childAST.getText());
                        break;
                    }

                    case 15: {
                        appendToSelect(parseDOT(childAST));
                        break;
                    }

                    case 7: {
                        parseAS(childAST);
                        break;
                    }

                    case 12: {
                        appendToSelect(parseCOUNT(childAST));
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in SELECT: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }
        }

        private String parseDOT(AST dotAST) throws IllegalQuerySyntaxException {

            // Needs exactly two IDENT children, joined with ".": rootEntity and guid give
            // "rootEntity.guid". Any other child type throws.
            String left = null,
                   right = null;

            AST childAST = dotAST.getFirstChild();
            while (childAST != null) {

                String expression = null;

                switch (childAST.getType()) {

                    case 120: {
                        expression = childAST.getText();

                        if (null == left) {
                            left = expression;
                        } else if (null == right) {
                            right = expression;
                        } else {
                            throw new IllegalQuerySyntaxException("More than two IDENT children found in DOT");
                        }
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in DOT: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            if (null == left || null == right)
                throw new IllegalQuerySyntaxException("Fewer than two IDENT children found in DOT");

            return left + "." + right;
        }

        private void parseAS(AST asAST) throws IllegalQuerySyntaxException {

            // The first expression is the value and the second the alias, rendered "x AS y".
            // Anything other than exactly two expressions throws.
            String ident = null,
                    alias = null;

            AST childAST = asAST.getFirstChild();
            while (childAST != null) {

                String expression = null;

                switch (childAST.getType()) {

                    case 120: {
                        expression = childAST.getText();
                        break;
                    }

                    case 15: {
                        expression = parseDOT(childAST);
                        break;
                    }

                    case 12: {
                        expression = parseCOUNT(childAST);
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in AS: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                if (null == ident) {
                    ident = expression;
                } else if (null == alias) {
                    alias = expression;
                } else {
                    throw new IllegalQuerySyntaxException("More than two identifiers found in AS.");
                }

                childAST = childAST.getNextSibling();
            }

            if (null == ident || null == alias) {
                throw new IllegalQuerySyntaxException("Fewer than two identifiers found in AS.");
            } else {
                appendToSelect(ident + " AS " + alias);
            }
        }

        private String parseCOUNT(AST countAST) throws IllegalQuerySyntaxException {

            // Needs exactly one operand and returns "COUNT(rootEntity.guid)" with no spaces, which
            // is the form DISTINCT3_BEFORE matches.
            String ident = null;

            AST childAST = countAST.getFirstChild();
            while (childAST != null) {

                String expression = null;

                switch (childAST.getType()) {

                    case 15: {
                        expression = parseDOT(childAST);
                        break;
                    }

                    case 120: {
                        expression = childAST.getText();
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in COUNT: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                if (null != ident) {
                    throw new IllegalQuerySyntaxException("More than one identifiers found in COUNT.");
                }
                ident = expression;

                childAST = childAST.getNextSibling();
            }

            if (null == ident) {
                throw new IllegalQuerySyntaxException("Fewer than one identifiers found in COUNT.");
            }

            return "COUNT(" + ident + ")";
        }

        private void parseWHERE(AST whereAST) throws IllegalQuerySyntaxException {

            // Each expression under WHERE is written as a separate fragment, so each starts on its
            // own line.
            AST childAST = whereAST.getFirstChild();
            while (childAST != null) {

                parseWHEREExpression(childAST);

                childAST = childAST.getNextSibling();
            }
        }

        private void parseWHEREExpression(AST childAST) throws IllegalQuerySyntaxException {

            // Dispatches by node type. Any type not listed throws, so an unsupported condition
            // aborts the whole rendering.
            switch (childAST.getType()) {

                case 6:
                case 40: {

                    parseBoolean(childAST);
                    break;
                }

                case 97:
                case 103:
                case 105:
                case 106:
                case 107:
                case 108: {

                    parseOperation(childAST);
                    break;
                }

                case 26:
                case 80: {

                    parseIN(childAST);
                    break;
                }

                case 34:
                case 81: {
                    parseLIKE(childAST);
                    break;
                }

                case 76:
                case 77: {
                    parseIS_NULL(childAST);
                    break;
                }

                default: {
                    throw new IllegalQuerySyntaxException("Found unexpected AST in WHERE expression: " + childAST.getType() + ":" + childAST.getText());
                }
            }
        }

        private void parseOperation(AST operationAST) throws IllegalQuerySyntaxException {

            // Operands may be dotted, bare or a named parameter. They are joined to the operator
            // text with no spaces, e.g. "rootEntity.guid=ent1.ownerGuid". Anything other than
            // exactly two operands throws.
            String left = null;
            String right = null;

            AST childAST = operationAST.getFirstChild();
            while (childAST != null) {

                String expression = null;

                switch (childAST.getType()) {

                    case 15: {
                        expression = parseDOT(childAST);
                        break;
                    }

                    case 120: {
                        expression = childAST.getText();
                        break;
                    }

                    case 116: {
                        expression = parseCOLON(childAST);
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in an operation: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                if (null == left) {
                    left = expression;
                } else if (null == right) {
                    right = expression;
                } else {
                    throw new IllegalQuerySyntaxException("More than two children found in an operation");
                }

                childAST = childAST.getNextSibling();
            }

            if (null == left || null == right)
                throw new IllegalQuerySyntaxException("Fewer than two DOT children found in an operation");

            String whereFragment = null;

            // a "{not}" prefix on the operator text negates the binary operation

            if (operationAST.getText().startsWith("{not}")) {
                whereFragment = "NOT " + left + operationAST.getText().substring(5) + right;
            } else {
                whereFragment = left + operationAST.getText() + right;
            }

            appendToWhere(whereFragment);
        }

        private void parseBoolean(AST booleanAST) throws IllegalQuerySyntaxException {

            // Renders the first operand, then the operator text as its own fragment, then the
            // second operand. "a=:x AND b=:y" therefore appears as "a=:x\nAND\nb=:y" inside the
            // WHERE.
            int childCount = 0;

            AST childAST = booleanAST.getFirstChild();
            while (childAST != null) {

                parseWHEREExpression(childAST);

                childCount++;

                if (1 == childCount) {
                    appendToWhere(booleanAST.getText());
                } else if (2 != childCount) {
                    throw new IllegalQuerySyntaxException("More than two children found in an boolean operator");
                }

                childAST = childAST.getNextSibling();
            }
        }

        private void parseIN(AST inAST) throws IllegalQuerySyntaxException {

            // The operand child must come before the list child. Otherwise expression is still
            // null when the list is written. "expr in (", the list and ")" are three fragments, so
            // appendToWhere puts each on its own line.
            String expression = null;

            AST childAST = inAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 120: {

                        expression = childAST.getText();
                        break;
                    }

                    case 15: {

                        expression = parseDOT(childAST);
                        break;
                    }

                    case 74: {

                        appendToWhere(expression + " " + inAST.getText() + " (");
                        appendToWhere(parseIN_LIST(childAST));
                        appendToWhere(")");
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in IN/NOT_IN: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }
        }

        private String parseIN_LIST(AST inListAST) throws IllegalQuerySyntaxException {

            // Accepts a nested query, rendered through parseQUERY with its own buffers, or a named
            // parameter. If there are several children, only the last one's text is returned. An
            // empty list returns null.
            String returnExpression = null;

            AST childAST = inListAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 83: {
                        returnExpression = parseQUERY(childAST);
                        break;
                    }

                    case 116: {
                        returnExpression = parseCOLON(childAST);
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in IN_LIST: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            return returnExpression;
        }

        private String parseCOLON(AST colonAST) throws IllegalQuerySyntaxException {

            // Needs exactly one IDENT child and returns it with a leading colon, e.g. ":ids".
            String ident = null;

            AST childAST = colonAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 120: {

                        if (null == ident) {
                            ident = childAST.getText();
                        } else {
                            throw new IllegalQuerySyntaxException("More than one IDENT children found in COLON");
                        }

                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in COLON: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            if (null == ident)
                throw new IllegalQuerySyntaxException("No IDENT child found in COLON");

            return ":" + ident;
        }

        private void parseLIKE(AST likeAST) throws IllegalQuerySyntaxException {

            // An ESCAPE child sets escape but leaves expression null, so it does not count toward
            // the two operands. Output is "left text right" with single spaces, plus " ESCAPE "
            // and the escape text when present.
            String left = null,
                    right = null,
                    escape = null;

            AST childAST = likeAST.getFirstChild();
            while (childAST != null) {

                String expression = null;

                switch (childAST.getType()) {

                    case 15: {

                        expression = parseDOT(childAST);
                        break;
                    }

                    case 120: {
                        expression = childAST.getText();
                        break;
                    }

                    case 116: {
                        expression = parseCOLON(childAST);
                        break;
                    }

                    case 18: {
                        escape = parseESCAPE(childAST);
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in IN/NOT_IN: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                if (null != expression) {
                    if (null == left) {
                        left = expression;
                    } else if (null == right) {
                        right = expression;
                    } else {
                        throw new IllegalQuerySyntaxException("More than two child expressions found in LIKE/NOT_LIKE");
                    }
                }

                childAST = childAST.getNextSibling();
            }

            if (null == left || null == right)
                throw new IllegalQuerySyntaxException("Fewer than two children found in LIKE/NOT_LIKE");

            String whereFragment = null;

            if (null == escape) {
                whereFragment = left + " " + likeAST.getText() + " " + right;
            } else {
                whereFragment = left + " " + likeAST.getText() + " " + right + " ESCAPE " + escape;
            }

            appendToWhere(whereFragment);
        }

        private String parseESCAPE(AST escapeAST) throws IllegalQuerySyntaxException {

            // Needs exactly one type-119 child. Its text is returned exactly as stored on the
            // node.
            String text = null;

            AST childAST = escapeAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 119: {

                        if (null == text) {
                            text = childAST.getText();
                        } else {
                            throw new IllegalQuerySyntaxException("More than one child found in ESCAPE");
                        }

                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in ESCAPE: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            if (null == text)
                throw new IllegalQuerySyntaxException("No text child found in ESCAPE");

            return text;
        }

        private void parseIS_NULL(AST isNullAST) throws IllegalQuerySyntaxException {

            // Needs exactly one dotted or bare operand. The fragment is that operand, a space and
            // the node's own text.
            String expression = null;

            AST childAST = isNullAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 15: {

                        if (null == expression) {
                            expression = parseDOT(childAST);
                        } else {
                            throw new IllegalQuerySyntaxException("More than one expression found in IS_NULL/IS_NOT_NULL");
                        }

                        break;
                    }

                    case 120: {

                        if (null == expression) {
                            expression = childAST.getText();
                        } else {
                            throw new IllegalQuerySyntaxException("More than one expression found in IS_NULL/IS_NOT_NULL");
                        }

                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in IS_NULL/IS_NOT_NULL: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            if (null == expression)
                throw new IllegalQuerySyntaxException("No expressions found in IS_NULL/IS_NOT_NULL");
            String whereFragment = expression + " " + isNullAST.getText();
            appendToWhere(whereFragment);
        }

        private void parseORDER(AST orderAST) throws IllegalQuerySyntaxException {

            // Each expression is held back until the next expression arrives or the loop ends, so
            // a direction (type 8 or 14) that follows it can be attached. Children a.b, a
            // direction "desc", then c.d give "ORDER BY a.b desc, c.d". direction is reset after
            // each flush. A direction seen before any expression is kept and applied to the first
            // one.
            String expression = null;
            String direction = null;

            AST childAST = orderAST.getFirstChild();
            while (childAST != null) {

                String newExpression = null;

                switch (childAST.getType()) {

                    case 15: {

                        newExpression = parseDOT(childAST);
                        break;
                    }

                    case 78: {

                        newExpression = parseMETHOD_CALL(childAST);
                        break;
                    }

                    case 8:
                    case 14: {

                        direction = childAST.getText();
                        break;
                    }

                    default: {
                        throw new IllegalQuerySyntaxException("Found unexpected AST in ORDER: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                if (null != newExpression) {
                    if (null != expression) {
                        if (null == direction) {
                            appendToOrderBy(expression);
                        } else {
                            appendToOrderBy(expression + " " + direction);
                        }

                        direction = null;
                    }
                    expression = newExpression;
                }

                childAST = childAST.getNextSibling();
            }

            if (null != expression) {
                if (null == direction) {
                    appendToOrderBy(expression);
                } else {
                    appendToOrderBy(expression + " " + direction);
                }
            }
        }

        private String parseMETHOD_CALL(AST methodCallAST) throws IllegalQuerySyntaxException {

            // Needs one IDENT for the function name and one type-72 list, rendered "name(list)".
            // An empty list is non-null text, so it gives "name()".
            String method = null,
                    expressionList = null;

            AST childAST = methodCallAST.getFirstChild();
            while (childAST != null) {

                switch (childAST.getType()) {

                    case 120: {

                        if (null == method) {
                            method = childAST.getText();
                        } else {
                            throw new IllegalQuerySyntaxException("More than one method identifier found in METHOD_CALL.");
                        }

                        break;
                    }

                    case 72: {

                        if (null == expressionList) {
                            expressionList = parseEXPR_LIST(childAST);
                        } else {
                            throw new IllegalQuerySyntaxException("More than one expression list found in METHOD_CALL.");
                        }

                        break;
                    }

                    default: {

                        throw new IllegalQuerySyntaxException("Found unexpected AST in METHOD_CALL: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            if (null == method)
                throw new IllegalQuerySyntaxException("No method identifier found in METHOD_CALL");
            if (null == expressionList)
                throw new IllegalQuerySyntaxException("No expression list found in METHOD_CALL");

            return method + "(" + expressionList + ")";
        }

        private String parseEXPR_LIST(AST exprListAST) throws IllegalQuerySyntaxException {

            // Only dotted arguments are accepted. They are joined with ", ", so "lower" over a.b
            // renders as "lower(a.b)".
            StringBuffer expressionList = new StringBuffer();

            AST childAST = exprListAST.getFirstChild();
            while (childAST != null) {

                String expression = null;

                switch (childAST.getType()) {

                    case 15: {

                        expression = parseDOT(childAST);

                        if (expressionList.length() != 0) {
                            expressionList.append(", ");
                        }

                        expressionList.append(expression);

                        break;
                    }

                    default: {

                        throw new IllegalQuerySyntaxException("Found unexpected AST in EXPR_LIST: " + childAST.getType() + ":" + childAST.getText());
                    }
                }

                childAST = childAST.getNextSibling();
            }

            return expressionList.toString();
        }

        private void appendToFrom(String tableFragment) {

            // The first fragment gets the "FROM " prefix and later ones ", ". Added tables thus
            // form a comma-separated list that the WHERE equalities constrain.
            StringBuffer currentFromClause = fromClauseStack.peek();

            if (0 == currentFromClause.length()) {
                currentFromClause.append("FROM ");
            } else {
                currentFromClause.append(", ");
            }

            currentFromClause.append(tableFragment);
        }

        private void appendToSelect(String selectFragment) {

            // The first item gets the "SELECT " prefix and later items ", ". Every caller runs
            // inside parseQUERY, which has already pushed the buffer.
            StringBuffer currentSelectClause = selectClauseStack.peek();

            if (0 == currentSelectClause.length()) {
                currentSelectClause.append("SELECT ");
            } else {
                currentSelectClause.append(", ");
            }

            currentSelectClause.append(selectFragment);
        }

        private void appendToWhere(String whereFragment) {

            // Fragments are separated only by a newline and no connective is inserted. AND and
            // similar operators come from parseBoolean writing the operator text as its own
            // fragment.
            StringBuffer currentWhereClause = whereClauseStack.peek();

            if (0 == currentWhereClause.length()) {
                currentWhereClause.append("WHERE ");
            } else {
                currentWhereClause.append("\n");
            }

            currentWhereClause.append(whereFragment);
        }

        private void appendToOrderBy(String orderByFragment) {

            // The first item gets the "ORDER BY " prefix and later items ", ".
            StringBuffer currentOrderByClause = orderByClauseStack.peek();

            if (0 == currentOrderByClause.length()) {
                currentOrderByClause.append("ORDER BY ");
            } else {
                currentOrderByClause.append(", ");
            }

            currentOrderByClause.append(orderByFragment);
        }
    }

    /**
     * Hold subquery details.
     */
    private class SubqueryDetails {

        /**
         * identifierAlias is null when the IN's left operand was a bare identifier, and
         * addANDClauseAST substitutes rootEntity for it. column is the subquery's selected column
         * without its alias, joined against ent<level+1>.
         */
        private String identifierAlias;
        private String identifierName;
        private String table;
        private String column;

        public SubqueryDetails(String identifierAlias, String identifierName, String table, String column) {
            this.identifierAlias = identifierAlias;
            this.identifierName = identifierName;
            this.table = table;
            this.column = column;
        }

        public String getIdentifierAlias() {
            return identifierAlias;
        }

        public String getIdentifierName() {
            return identifierName;
        }

        public String getTable() {
            return table;
        }

        public String getColumn() {
            return column;
        }
    }
}
