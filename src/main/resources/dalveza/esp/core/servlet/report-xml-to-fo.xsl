<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the report XML that the report managers store in the vault as XSL-FO for FOP (PDF): heading, time, constraints, then a table whose header repeats on every page. ReportServlet passes the page size in inches. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <!-- letter, landscape unless the request says otherwise -->
  <xsl:param name="report-page-width-inches" select="'11'"/>
  <xsl:param name="report-page-height-inches" select="'8.5'"/>

  <xsl:template match="/report">
    <xsl:variable name="columns" select="count(column-list/column)"/>
    <xsl:variable name="font-size">
      <xsl:choose>
        <xsl:when test="$columns &gt; 12">5pt</xsl:when>
        <xsl:when test="$columns &gt; 8">6pt</xsl:when>
        <xsl:otherwise>8pt</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <fo:root font-family="sans-serif" language="{@lang}">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="report-page"
            page-width="{$report-page-width-inches}in" page-height="{$report-page-height-inches}in"
            margin-top="0.4in" margin-bottom="0.4in" margin-left="0.4in" margin-right="0.4in">
          <fo:region-body margin-bottom="0.3in"/>
          <fo:region-after extent="0.25in"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="report-page">
        <fo:static-content flow-name="xsl-region-after">
          <fo:block font-size="7pt" text-align="end"><fo:page-number/></fo:block>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="14pt" font-weight="bold" space-after="4pt"><xsl:value-of select="title"/></fo:block>
          <fo:block font-size="9pt"><xsl:value-of select="time-label"/><xsl:text> </xsl:text><xsl:value-of select="time-localized"/></fo:block>
          <fo:block font-size="9pt" space-after="8pt"><xsl:value-of select="constraint-description"/></fo:block>
          <xsl:if test="$columns &gt; 0">
            <fo:table table-layout="fixed" width="100%" font-size="{$font-size}" border-collapse="collapse">
              <xsl:for-each select="column-list/column">
                <fo:table-column column-width="proportional-column-width(1)"/>
              </xsl:for-each>
              <fo:table-header>
                <fo:table-row background-color="#DDDDDD" font-weight="bold">
                  <xsl:for-each select="column-list/column">
                    <xsl:call-template name="cell"/>
                  </xsl:for-each>
                </fo:table-row>
              </fo:table-header>
              <fo:table-body>
                <xsl:for-each select="row-list/row">
                  <fo:table-row keep-together.within-page="always">
                    <xsl:for-each select="column">
                      <xsl:call-template name="cell"/>
                    </xsl:for-each>
                  </fo:table-row>
                </xsl:for-each>
                <!-- a table body may not be empty -->
                <xsl:if test="not(row-list/row)">
                  <fo:table-row>
                    <fo:table-cell number-columns-spanned="{$columns}"><fo:block/></fo:table-cell>
                  </fo:table-row>
                </xsl:if>
              </fo:table-body>
            </fo:table>
          </xsl:if>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template name="cell">
    <fo:table-cell border="0.5pt solid #999999" padding="1pt">
      <fo:block wrap-option="wrap" hyphenate="false"><xsl:value-of select="."/></fo:block>
    </fo:table-cell>
  </xsl:template>
</xsl:stylesheet>
