/*
 * Writes a list of scanned goods to an .xls file in the app directory in two passes. writeTemplate
 * calls initFormats, which fills the shared font and format fields, then creates a new workbook
 * with one sheet and a header row and closes it. exportGoods then reopens that file, builds a
 * writable copy over the same path, and adds one row per item below the header. Failures in either
 * pass are printed and swallowed, so the file is returned whatever state it was left in.
 */
package app.common

import com.bradavia.bbl.bean.ScanGoods
import jxl.format.Alignment
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.format.Colour
import jxl.write.WritableCellFormat
import jxl.write.Label
import jxl.write.WritableFont
import jxl.write.WritableWorkbook
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import jxl.write.WriteException
import jxl.Workbook
import jxl.WorkbookSettings

object GoodsExcelExporter {
    private var titleFont: WritableFont? = null
    private var titleStyle: WritableCellFormat? = null
    private var bodyFont: WritableFont? = null
    private var bodyStyle: WritableCellFormat? = null
    private var textFont: WritableFont? = null
    private var textStyle: WritableCellFormat?= null

    fun exportGoods(goodsList: List<ScanGoods>, fileName: String): File {
        val file =
            FileUtils.resolveFile(FileUtils.getAppDirectory(), "$fileName.xls")
        // Must run first, because the template write creates the file that the FileInputStream
        // below opens.
        writeTemplate(file)

        var workbook: WritableWorkbook? = null
        var inputStream: InputStream? = null

        try {
            WorkbookSettings().setEncoding("UTF-8")
            inputStream = FileInputStream(file)
            val originalWorkbook = Workbook.getWorkbook(inputStream)
            // Creates a writable copy of the template that targets the same file. The input stream
            // stays open until the finally block.
            workbook = Workbook.createWorkbook(file, originalWorkbook)

            val sheet = workbook.getSheet(0)

            var rowIndex = 0
            for (data in goodsList) {
                // The pre-increment puts the first item on row 1, below the header on row 0. For
                // example, three goods fill rows 1 to 3.
                val nameCell = Label(0, ++rowIndex, data.itemName)
                val barcodeCell = Label(1, rowIndex, data.itemSubno)
                val unitCell = Label(2, rowIndex, data.unit)
                // toInt truncates, so a quantity of 2.9 is written as "2".
                val qtyCell = Label(3, rowIndex, data.realQty.toInt().toString())
                val priceCell = Label(4, rowIndex, data.salePrice.toString())

                sheet.addCell(nameCell)
                sheet.addCell(barcodeCell)
                sheet.addCell(unitCell)
                sheet.addCell(qtyCell)
                sheet.addCell(priceCell)
                sheet.setRowView(0,600)
                sheet.setRowView(1,300)
            }

            // Nothing reaches the file until write; close in the finally block then finishes the
            // workbook before the input stream is released.
            workbook.write()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                workbook?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Returned even after an exception, so the caller may get just the template or a partly
        // written file.
        return file
    }

    /**
     * Rebuilt on every writeTemplate call. A WriteException is printed, and any format not yet
     * built keeps its previous value.
     */
    private fun initFormats() {
        try {
            titleFont = WritableFont(
                WritableFont.ARIAL,
                14,
                WritableFont.BOLD
            )
            titleFont!!.setColour(Colour.BLACK)
            titleStyle = WritableCellFormat(titleFont)
            titleStyle!!.setAlignment(Alignment.CENTRE)
            titleStyle!!.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK)
            titleStyle!!.setBackground(Colour.GRAY_25)

            bodyFont = WritableFont(
                WritableFont.ARIAL,
                10,
                WritableFont.BOLD
            )

            bodyStyle = WritableCellFormat(bodyFont)
            bodyStyle!!.setAlignment(Alignment.CENTRE)
            bodyStyle!!.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK)
            bodyStyle!!.setBackground(Colour.GRAY_25)

            textFont = WritableFont(
                WritableFont.ARIAL,
                10
            )
            textStyle = WritableCellFormat(textFont)
            bodyStyle!!.setAlignment(Alignment.CENTRE)
            textStyle!!.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK)
        } catch (e: WriteException) {
            e.printStackTrace()
        }
    }

    /**
     * createWorkbook(file) replaces any existing file at that path. The sheet is placed at index
     * 0, which is the sheet exportGoods looks up.
     */
    private fun writeTemplate(file: File) {
        initFormats()

        var workbook: WritableWorkbook? = null
        try {
            workbook = Workbook.createWorkbook(file)
            val sheet = workbook.createSheet("自采商品表", 0)

            // 标题
            val title = Label(0, 0,file.absolutePath, titleStyle)
            sheet.addCell(title)

            // 表头
            val header = arrayOf("商品名称", "商品条码", "采购单位", "采购数量", "参考售价")
            for (i in header.indices) {
                val cell = Label(i, 0, header[i], bodyStyle)
                sheet.addCell(cell)
            }

            sheet.setColumnView(0,340)

            workbook.write()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                workbook?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
