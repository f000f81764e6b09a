<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the report XML that the report managers store in the vault as an HTML page: heading, time, constraints, one table row per report row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/report">
    <html>
      <head>
        <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
        <title><xsl:value-of select="title"/></title>
        <style type="text/css">
          body { font-family: sans-serif; font-size: 10pt; }
          table { border-collapse: collapse; }
          th, td { border: 1px solid #999; padding: 2px 4px; text-align: left; vertical-align: top; }
          th { background: #ddd; }
        </style>
      </head>
      <body lang="{@lang}">
        <h1><xsl:value-of select="title"/></h1>
        <p class="time"><xsl:value-of select="time-label"/><xsl:text> </xsl:text><xsl:value-of select="time-localized"/></p>
        <p class="constraints"><xsl:value-of select="constraint-description"/></p>
        <p class="pdf"><a href="ReportServlet?fuid={@fileuid}&amp;output=pdf">PDF</a></p>
        <table class="report" id="{@type}">
          <thead>
            <tr>
              <xsl:for-each select="column-list/column">
                <th><xsl:value-of select="."/></th>
              </xsl:for-each>
            </tr>
          </thead>
          <tbody>
            <xsl:for-each select="row-list/row">
              <tr>
                <xsl:for-each select="column">
                  <td><xsl:value-of select="."/></td>
                </xsl:for-each>
              </tr>
            </xsl:for-each>
          </tbody>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
